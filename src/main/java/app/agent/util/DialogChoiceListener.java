/*
 * Handles button and list clicks from dialogs that the main menu opens, picking the action by the
 * choice code given at construction. Choices 0 to 3 each open one permission request or settings
 * page. Choice 4 reads the parent-options list index and either writes a maintenance_until time 15
 * minutes ahead or asks to confirm a disconnect. That confirmation comes back into this class with
 * choice 5, which falls to the default branch and tears down the pairing.
 */
package app.agent.util;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.minevel.agent.AdminReceiver;
import com.minevel.agent.AgentService;
import com.minevel.agent.FilterVpnService;
import com.minevel.agent.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int choice;

    public DialogChoiceListener(MainActivity activity, int choice) {
        this.choice = choice;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (choice) {
            case 0:
                MainActivity activity = this.activity;
                // Uses request code 3, the same code as the foreground location request in
                // MainMenuHandler.
                activity.requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 3);
                return;
            case 1:
                Context activity2 = this.activity;
                activity2.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                return;
            case 2:
                MainActivity context = this.activity;
                Intent startActivity = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + context.getPackageName()));
                context.startActivity(startActivity);
                return;
            case 3:
                MainActivity context2 = this.activity;
                Intent startActivity2 = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context2.getPackageName()));
                context2.startActivity(startActivity2);
                return;
            default:
                MainActivity activity3 = this.activity;
                // Reached with choice 5 after the disconnect confirmation, this branch undoes what
                // pairing set up.
                DevicePolicyManager service = (DevicePolicyManager) activity3.getSystemService(DevicePolicyManager.class);
                // A failure while removing the device admin is swallowed, so the rest of the
                // teardown still runs.
                try {
                    ComponentName componentName = new ComponentName(activity3, AdminReceiver.class);
                    service.removeActiveAdmin(componentName);
                } catch (Throwable ignored) {
                }
                // The VPN service is sent an explicit stop action, while AgentService is stopped
                // with stopService.
                Intent action = new Intent(activity3, FilterVpnService.class).setAction("stop");
                activity3.startService(action);
                Intent stopService = new Intent(activity3, AgentService.class);
                activity3.stopService(stopService);
                // Clearing every preference removes the token, server, child name and PIN salt and
                // hash together. The policy is then replaced with an empty JSON object before the
                // setup screen is shown.
                ShieldClient prefs1 = activity3.prefs;
                if (prefs1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                ((SharedPreferences) prefs1.prefs).edit().clear().apply();
                UsageGuard.savePolicy(activity3, "{}");
                activity3.showSetupScreen();
                return;
            case 4:
                MainActivity context3 = this.activity;
                // The value of which is the list index: 0 unlocks, 1 disconnects, and any other
                // index does nothing.
                if (which == 0) {
                    ShieldClient prefs = context3.prefs;
                    if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    // 900000 ms equals 15 × 60 × 1000, so a tap at 12:00:00 stores a deadline of
                    // 12:15:00 in epoch milliseconds.
                    long currentTimeMillis = System.currentTimeMillis() + 900000;
                    ((SharedPreferences) prefs.prefs).edit().putLong("maintenance_until", currentTimeMillis).apply();
                    Toast.makeText(context3, "Settings unlocked for 15 minutes", Toast.LENGTH_SHORT).show();
                    return;
                } else if (which == 1) {
                    // Disconnect confirms with choice 5, which lands in the default branch above.
                    new AlertDialog.Builder(context3).setTitle("Disconnect?")
                            .setMessage("This device will stop being protected. You can then uninstall the app.")
                            .setPositiveButton("Disconnect", new DialogChoiceListener(context3, 5))
                            .setNegativeButton("Cancel", null).show();
                    return;
                } else {
                    return;
                }
        }
    }
}
