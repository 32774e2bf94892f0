/*
 * Runnable shared by three components, chosen by mode. For AgentService it is the repeating tick:
 * it stops the service once the token is gone, syncs when the policy interval has passed, and
 * evaluates the foreground app through UsageGuard. It enforces any verdict, then reschedules
 * itself every 5 s. For BlockActivity it starts a background poll of the pending request; for
 * RingActivity it polls RingController to update the countdown until ringing ends.
 */
package app.agent.util;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.minevel.agent.AgentService;
import com.minevel.agent.BlockActivity;
import com.minevel.agent.GuardAccessibilityService;
import com.minevel.agent.RingActivity;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceTask implements Runnable {
    // 0: AgentService tick, 1: BlockActivity request, otherwise RingActivity countdown
    public final int mode;
    public final ContextWrapper context;

    public ServiceTask(ContextWrapper wrapper, int mode) {
        this.mode = mode;
        this.context = wrapper;
    }

    @Override
    public final void run() {
        int i = this.mode;
        ContextWrapper ctx = this.context;
        switch (i) {
            case 0:
                try {
                    ShieldClient shieldClient = ((AgentService) ctx).prefs;
                    if (shieldClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        shieldClient = null;
                    }
                    // Without a stored token the service stops, and this return also skips the
                    // reschedule below, which ends the tick loop.
                    if (((SharedPreferences) shieldClient.prefs).getString("token", null) == null) {
                        ((AgentService) ctx).stopSelf();
                        return;
                    }
                    PolicySnapshot policy = UsageGuard.policy;
                    // The interval comes from the policy in seconds, defaulting to 60 s when no
                    // policy is loaded; a value of 300 becomes 300,000 ms.
                    long syncIntervalMillis = (policy != null ? policy.syncSeconds : 60) * 1000L;
                    long jCurrentTimeMillis = System.currentTimeMillis();
                    long syncStartedAt = ((AgentService) ctx).syncStartedAt;
                    // The interval is measured from syncStartedAt, so a sync that has already
                    // started counts toward it.
                    if (jCurrentTimeMillis - syncStartedAt >= syncIntervalMillis) {
                        ((AgentService) ctx).sync();
                    }
                    AgentService cachedContext = ((AgentService) ctx);
                    String foregroundPackage = UsageGuard.currentForegroundPackage(cachedContext);
                    if (foregroundPackage != null) {
                        Verdict verdict = UsageGuard.INSTANCE.evaluate(cachedContext, foregroundPackage);
                        if (verdict != null) {
                            GuardAccessibilityService guardService = GuardAccessibilityService.instance;
                            // When the accessibility service is running it enforces the verdict
                            // itself; otherwise the block screen is launched directly.
                            if (guardService != null) {
                                guardService.enforceRule(foregroundPackage, verdict);
                            } else {
                                BlockLauncher.launch(cachedContext, foregroundPackage, verdict, null, 24);
                            }
                        }
                    }
                    AgentService.checkScreenTimeWarnings((AgentService) ctx);
                } catch (Throwable th) {
                    Log.w("MineVelAgent", "tick failed", th);
                }
                Handler handler = ((AgentService) ctx).workerHandler;
                if (handler == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("handler");
                    handler = null;
                }
                // Repeats every 5 s, so an app switch can go unchecked for up to that long.
                handler.postDelayed(this, 5000L);
                return;
            case 1:
                Integer pendingRequestId = ((BlockActivity) ctx).pendingRequestId;
                // With no pending request the task does nothing.
                if (pendingRequestId != null) {
                    int requestId = pendingRequestId.intValue();
                    ThreadsKt.thread(true, false, null, null, -1, new FetchRequestTask(this, ((BlockActivity) ctx), requestId));
                    return;
                }
                return;
            default:
                MediaPlayer mediaPlayer = RingController.player;
                int ringStage = RingController.ringStage;
                // -1 ends the countdown and closes the activity, and 0 shows the ringing state.
                // Positive stages show the seconds left: 1 reads "It will ring in 1 second." and 3
                // reads "It will ring in 3 seconds.". The task polls again every 250 ms until the
                // stage is -1.
                if (ringStage != -1) {
                    if (ringStage == 0) {
                        TextView textView = ((RingActivity) ctx).statusView;
                        if (textView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("status");
                            textView = null;
                        }
                        textView.setText("🔔 Ringing…");
                    } else {
                        TextView textView2 = ((RingActivity) ctx).statusView;
                        if (textView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("status");
                            textView2 = null;
                        }
                        textView2.setText("It will ring in " + ringStage + " second" + (ringStage == 1 ? "" : "s") + '.');
                    }
                    ((RingActivity) ctx).handler.postDelayed(this, 250L);
                    return;
                }
                ((RingActivity) ctx).finish();
                return;
        }
    }
}
