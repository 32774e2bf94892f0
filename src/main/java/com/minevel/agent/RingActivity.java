/*
 * Shows a full-screen alert while the phone is rung: it wakes the screen, shows over the lock
 * screen, lays out a warning icon, title, status line and Stop button, then posts tickRunnable to
 * a main-thread Handler. The status view is kept in a field for the tick task to update, and
 * onDestroy clears the handler so no tick runs after the activity is gone.
 */
package com.minevel.agent;

import app.agent.util.ActivityFlags;
import app.agent.util.ButtonAction;
import app.agent.util.ServiceTask;
import app.agent.util.ViewFactory;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RingActivity extends Activity {
    /**
     * Set in onCreate before the first tick is posted; it starts as an empty string.
     */
    public TextView statusView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ServiceTask tickRunnable = new ServiceTask(this, 2);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // API 27 and above use the activity methods; older versions fall back to window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            ActivityFlags.showOverLockScreen(this);
            ActivityFlags.turnScreenOn(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        ViewFactory viewFactory = new ViewFactory(this);
        LinearLayout column = viewFactory.createColumn(28);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView textView = new TextView(this);
        textView.setText("⚠️");
        textView.setTextSize(64.0f);
        textView.setGravity(Gravity.CENTER);
        column.addView(textView, ViewFactory.rowParams(viewFactory, 80, 1));
        TextView title = viewFactory.createBoldText("Your parent is ringing this phone", 26.0f);
        title.setGravity(Gravity.CENTER);
        column.addView(title, ViewFactory.rowParams(viewFactory, 16, 1));
        TextView statusText = viewFactory.createText("", viewFactory.mutedTextColor, 18.0f);
        statusText.setGravity(Gravity.CENTER);
        this.statusView = statusText;
        column.addView(statusText, ViewFactory.rowParams(viewFactory, 12, 1));
        column.addView(viewFactory.createButton("Stop", true, new ButtonAction(4, this)), ViewFactory.rowParams(viewFactory, 40, 1));
        setContentView(viewFactory.createScrollContainer(column));
        // Posted once here; any repeat must be scheduled by the task itself.
        this.handler.post(this.tickRunnable);
    }

    @Override
    public final void onDestroy() {
        // A null token removes every pending callback and message on this handler.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
