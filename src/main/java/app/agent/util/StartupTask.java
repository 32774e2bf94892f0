/*
 * Finishes MainActivity's startup on the UI thread, branching on the step number fixed at
 * construction.
 */
package app.agent.util;

import android.content.SharedPreferences;

import com.minevel.agent.MainActivity;

/**
 * UI-thread step: step 0 shows the home screen if the activity is still open and the device has a
 * token; any other step starts the sync service and then shows the home screen.
 */
public final class StartupTask implements Runnable {
    public final MainActivity activity;
    public final int step;

    public StartupTask(MainActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public void run() {
        switch (step) {
            case 0 -> {
                // A null token means the device is not paired, so the home screen is not built.
                // The isFinishing check skips building views for an activity that is closing.
                if (!activity.isFinishing() && ((SharedPreferences) activity.prefs.prefs).getString("token", null) != null) {
                    activity.showDashboard();
                }
            }
            default -> {
                // PairingHandler posts step 1 once the token is saved, so the sync service is
                // started before the home screen is built.
                AgentUtilsKt.startSyncService(activity,true);
                activity.showDashboard();
            }
        }
    }
}
