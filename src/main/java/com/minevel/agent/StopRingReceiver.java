/*
 * Stops ringing when its broadcast arrives by passing the application context to
 * RingController.stopRinging.
 */
package com.minevel.agent;

import kotlin.jvm.internal.Intrinsics;
import app.agent.util.RingController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

public final class StopRingReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        MediaPlayer mediaPlayer = RingController.player;
        // The application context, not the receiver's own context, is what reaches RingController.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        RingController.stopRinging(applicationContext);
    }
}
