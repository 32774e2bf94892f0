package com.minevel.agent;

import app.agent.util.AgentUtilsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the agent service and, if the VPN is prepared, the web filter again when the
 * broadcast arrives (for example after boot).
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        AgentUtilsKt.startSyncService(context, false);
        AgentUtilsKt.startVpnIfPrepared(context);
    }
}
