/*
 * Builds a full-screen block page from the extras of the launching intent and rebuilds it whenever
 * a new intent arrives, so one instance can show a different block. buildScreen reads the kind,
 * tamper flag, package, site, ask-only flag and reason, then stacks a title, an optional target
 * label, request controls chosen by the kind, a shared status line, a hidden game section and a
 * home button. Request controls lead to sendUnblockRequest, which shows a sending message and runs
 * a RequestTask on a new thread. Back goes to the launcher, and onDestroy drops queued handler
 * work and stops the game.
 */
package com.minevel.agent;

import app.agent.util.BlockKind;
import app.agent.util.ButtonAction;
import app.agent.util.PopView;
import app.agent.util.RequestTask;
import app.agent.util.ServiceTask;
import app.agent.util.StringTransform;
import app.agent.util.TimeRequestClick;
import app.agent.util.UnblockAppClick;
import app.agent.util.UnblockSiteClick;
import app.agent.util.UsageGuard;
import app.agent.util.ViewFactory;
import kotlin.Result;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen block page. Depending on why it was shown, it lets the child ask for more time or
 * for an app or site to be unblocked, holds a small game and offers a way back to the home screen.
 */
public final class BlockActivity extends Activity {
    /**
     * Bound to the main looper so work posted from background threads can touch views; onDestroy
     * removes every callback and message queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ViewFactory viewBuilder;
    public PopView gameView;
    /**
     * Replaced on every rebuild, so sendUnblockRequest always writes to the status line of the
     * newest page; it is null until buildScreen has run once.
     */
    public TextView statusView;
    /**
     * Set to the game section, which buildScreen creates with visibility GONE.
     */
    public LinearLayout gameContainer;
    public Integer pendingRequestId;
    public final ServiceTask tickRunnable = new ServiceTask(this, 1);

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        if (bar != null) bar.hide();
        // The factory must exist before buildScreen, which takes every view, size and color from
        // it.
        viewBuilder = new ViewFactory(this);
        buildScreen();
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new extras, so the page below is drawn for the
        // newest block instead of the one that first opened the activity.
        setIntent(intent);
        buildScreen();
    }

    public final void buildScreen() {
        BlockKind kind;
        // An absent or unknown kind leaves kind null: valueOf throws for a name that is no
        // constant, the failure is wrapped and then mapped to null, so a name such as FOO behaves
        // like no kind at all.
        String kindStr = getIntent().getStringExtra("kind");
        if (kindStr != null) {
            Object enumResult;
            try {
                enumResult = BlockKind.valueOf(kindStr);
            } catch (Throwable th) {
                enumResult = new Result.Failure(th);
            }
            kind = (BlockKind) (enumResult instanceof Result.Failure ? null : enumResult);
        } else {
            kind = null;
        }
        boolean tamper = getIntent().getBooleanExtra("tamper", false);
        String targetPackage = getIntent().getStringExtra("pkg");
        String targetSite = getIntent().getStringExtra("site");
        // ask_only switches the title to the more-time question and fills the target label with
        // today's remaining minutes.
        boolean timeUp = getIntent().getBooleanExtra("ask_only", false);
        String limitName = getIntent().getStringExtra("reason");
        if (limitName == null) limitName = "Screen time";
        // An app label is looked up only when a package extra is present; with only a site,
        // targetName stays null.
        String targetName = targetPackage != null ? UsageGuard.appLabel(this, targetPackage) : null;

        LinearLayout container = viewBuilder.createColumn(28);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        // ── Icon ──
        TextView icon = new TextView(this);
        icon.setText("");
        icon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_shield, 0, 0);
        icon.setTextSize(56);
        icon.setGravity(Gravity.CENTER);
        container.addView(icon, ViewFactory.rowParams(viewBuilder, 40, 1));

        // ── Title ──
        String titleText = timeUp ? "Need more time?" : limitName;
        TextView title = viewBuilder.createBoldText(titleText, 26);
        title.setGravity(Gravity.CENTER);
        container.addView(title, ViewFactory.rowParams(viewBuilder, 12, 1));

        // ── Target label ──
        String targetText = "";
        // The label is chosen in order: remaining minutes when asking for time, else the site,
        // else the app name. With 1 minute left it reads "You have 1 minute left today.", with 5
        // "You have 5 minutes left today."; with no remaining value it stays empty.
        if (timeUp) {
            Number remaining = UsageGuard.INSTANCE.remainingMinutes(this);
            if (remaining != null) {
                int mins = remaining.intValue();
                StringBuilder sb = new StringBuilder("You have ");
                sb.append(mins);
                sb.append(" minute");
                sb.append(mins == 1 ? "" : "s");
                sb.append(" left today.");
                targetText = sb.toString();
                if (targetText == null) targetText = "";
            }
        } else if (targetSite != null) targetText = targetSite;
        else if (targetName != null && !Intrinsics.areEqual(targetPackage, getPackageName())) targetText = targetName;
        // An empty text adds no label row at all.
        if (targetText.length() > 0) {
            TextView targetLabel = ViewFactory.createTextDefault(viewBuilder, targetText, viewBuilder.mutedTextColor, 4);
            targetLabel.setGravity(Gravity.CENTER);
            container.addView(targetLabel, ViewFactory.rowParams(viewBuilder, 6, 1));
        }

        // ── Status text ──
        TextView statusText = viewBuilder.createText("", viewBuilder.mutedTextColor, 15);
        statusText.setGravity(Gravity.CENTER);
        // Created here but added after the request controls, so the status line sits below
        // whichever button was chosen.
        statusView = statusText;

        // ── Request buttons ──
        BlockKind downtimeKind = BlockKind.DOWNTIME;
        BlockKind timeKind = BlockKind.TIME;
        BlockKind appTimeKind = BlockKind.APP_TIME;
        // Tamper and paused pages offer no request, only the game and the home button. Otherwise
        // the first match wins: time-up or a time, app-time or downtime kind gets a reason field
        // and a time request, else a site gets a site button, else a package gets an app button.
        if (!tamper && kind != BlockKind.PAUSED) {
            View spacer = new View(viewBuilder.activity);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(1, viewBuilder.dp(28)));
            container.addView(spacer);
            if (timeUp || kind == timeKind || kind == appTimeKind || kind == downtimeKind) {
                // Downtime sends a "downtime" request and the other time kinds "more_time"; only
                // an app-time block attaches its package, other kinds send null.
                String requestType = kind == downtimeKind ? "downtime" : "more_time";
                String unblockPkg = kind == appTimeKind ? targetPackage : null;
                EditText reasonField = viewBuilder.createEditText(1, "Why? (optional, e.g. finishing homework)");
                LinearLayout reasonCard = viewBuilder.createCard(reasonField);
                container.addView(reasonCard, ViewFactory.rowParams(viewBuilder, 0, 3));

                String sendLabel = kind == downtimeKind ? "Ask to use it now"
                    : "Ask for more time";
                Button sendButton = viewBuilder.createButton(sendLabel, true, new TimeRequestClick(reasonField, this, requestType, unblockPkg, targetName, reasonCard));
                container.addView(sendButton, ViewFactory.rowParams(viewBuilder, 12, 1));
            } else if (targetSite != null) {
                Button askSiteBtn = viewBuilder.createButton("Ask to unblock this site", true, new UnblockSiteClick(this, targetSite));
                container.addView(askSiteBtn, ViewFactory.rowParams(viewBuilder, 0, 3));
            } else if (targetPackage != null) {
                Button askAppBtn = viewBuilder.createButton("Ask to unblock " + targetName, true, new UnblockAppClick(this, targetPackage, targetName));
                container.addView(askAppBtn, ViewFactory.rowParams(viewBuilder, 0, 3));
            }
        }

        // ── Status text below the button ──
        container.addView(statusText, ViewFactory.rowParams(viewBuilder, 16, 1));

        // ── Game section ──
        TextView gameTitle = viewBuilder.createBoldText("Play while you wait", 18);
        gameTitle.setGravity(Gravity.CENTER);
        TextView gameHint = viewBuilder.createText("", viewBuilder.mutedTextColor, 15);
        gameHint.setGravity(Gravity.CENTER);

        // Kept in gameView so onDestroy can stop the game by clearing its running flag.
        PopView popView = new PopView(this, new ButtonAction(0, gameHint));
        gameView = popView;

        FrameLayout gameWrapper = new FrameLayout(this);
        GradientDrawable gameBg = new GradientDrawable();
        gameBg.setCornerRadius(viewBuilder.dp(16));
        gameBg.setColor(viewBuilder.cardColor);
        gameWrapper.setBackground(gameBg);
        // -1 is MATCH_PARENT, so the game fills the rounded card, whose height is fixed at 320 dp
        // below.
        gameWrapper.addView(gameView, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout gameSection = viewBuilder.createColumn(0);
        // The section is built hidden; the title, hint and game only appear once something makes
        // it visible.
        gameSection.setVisibility(View.GONE);
        gameSection.addView(gameTitle);
        gameSection.addView(gameHint, ViewFactory.rowParams(viewBuilder, 4, 1));
        LinearLayout.LayoutParams gameParams = new LinearLayout.LayoutParams(-1, viewBuilder.dp(320));
        gameParams.topMargin = viewBuilder.dp(10);
        gameSection.addView(gameWrapper, gameParams);
        gameContainer = gameSection;
        container.addView(gameSection, ViewFactory.rowParams(viewBuilder, 12, 1));

        // ── Back to home ──
        View homeSpacer = new View(viewBuilder.activity);
        homeSpacer.setLayoutParams(new LinearLayout.LayoutParams(1, viewBuilder.dp(24)));
        container.addView(homeSpacer);
        Button homeButton = viewBuilder.createButton("Go to home screen", false, new ButtonAction(1, this));
        container.addView(homeButton, ViewFactory.rowParams(viewBuilder, 0, 3));

        // The scroll container lets the tall column fit small screens, and setContentView replaces
        // any page drawn for an earlier intent.
        setContentView(viewBuilder.createScrollContainer(container));
    }

    /**
     * Shortcut for the unblock buttons: no reason is sent and both callbacks are
     * StringTransform(0) instances.
     */
    public static void submitUnblockRequest(BlockActivity activity, String type, String appKey, String label) {
        activity.sendUnblockRequest(type, appKey, label, null, new StringTransform(0), new StringTransform(0));
    }

    public final void sendUnblockRequest(
            String type,
            String appKey,
            String label,
            String reason,
            Function0 success,
            Function0 error) {
        // The color is reset and "Sending…" shown before the thread starts, so the feedback
        // appears at once.
        statusView.setTextColor(viewBuilder.mutedTextColor);
        statusView.setText("Sending…");
        RequestTask task = new RequestTask(BlockActivity.this, type, appKey, label, reason, error, success);
        // Kotlin's thread(start, isDaemon, classLoader, name, priority, block) starts a
        // non-daemon, unnamed thread with default priority, keeping the request off the main
        // thread. RequestTask takes the error callback before the success callback.
        ThreadsKt.thread(true, false, null, null, -1, task);
    }

    @Override public final void onBackPressed() {
        // Back leaves to the home screen instead of returning to the blocked content.
        Intent home = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed to start the launcher as its own task; finish then removes this page
        // so returning to the task does not show it again.
        startActivity(home);
        finish();
    }

    @Override public final void onDestroy() {
        // Dropping all queued work stops posted callbacks from touching the destroyed views.
        mainHandler.removeCallbacksAndMessages(null);
        if (gameView != null) gameView.running = false;
        super.onDestroy();
    }
}
