/*
 * Handles package broadcasts by clearing UsageGuard's cached exemption set, so the next isExempt
 * rebuilds it with current launchers and defaults. It then posts an app-list upload to the agent's
 * worker handler.
 */
package app.agent.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.minevel.agent.AgentService;

import kotlin.jvm.internal.Intrinsics;

public final class PackageChangeReceiver extends BroadcastReceiver {
    public final AgentService service;

    public PackageChangeReceiver(AgentService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The removal half of a package update is skipped
        if (!intent.getBooleanExtra("android.intent.extra.REPLACING", false) || !Intrinsics.areEqual(intent.getAction(), "android.intent.action.PACKAGE_REMOVED")) {
            // Cleared under the UsageGuard monitor, the same lock isExempt holds while rebuilding,
            // so a build already in progress cannot overwrite the cleared value afterwards.
            synchronized (UsageGuard.INSTANCE) {
                UsageGuard.launcherPackages = null;
            }
            AgentService agentService = this.service;
            Handler handler = agentService.workerHandler;
            if (handler == null) {
                // This call throws when the service has not yet set its worker handler.
                Intrinsics.throwUninitializedPropertyAccessException("handler");
                handler = null;
            }
            // Each accepted broadcast posts its own upload, which runs 3 s later.
            handler.postDelayed(new AgentTask(this, agentService), 3000L);
        }
    }
}
