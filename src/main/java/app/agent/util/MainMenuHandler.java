/*
 * Dispatches main-screen actions by a numeric code fixed at construction. The click invoke(Object)
 * handles two cases: code 5 opens BlockActivity in ask-only mode, and every other code shows a
 * Parent PIN dialog whose ParentPinListener runs a new handler with code 3 when the PIN matches.
 * The no-argument invoke() runs setup steps: it opens system settings pages, requests permissions,
 * shows explanation dialogs that pass the next step to DialogChoiceListener, or starts the filter
 * VPN. Most branches return Unit.INSTANCE, but codes 7 and 10 return the AlertDialog they show.
 */
package app.agent.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.minevel.agent.AdminReceiver;
import com.minevel.agent.BlockActivity;
import com.minevel.agent.MainActivity;
import com.minevel.agent.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MainMenuHandler implements Function0, Function1 {
    public final MainActivity activity;
    /**
     * Selects the branch in both invoke methods; any code not matched in a switch falls to that switch's
     * default branch.
     */
    public final int action;

    public MainMenuHandler(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object o) {
        // The clicked object must be a Button, or this cast throws.
        Button it = (Button) o;
        switch (action) {
            case 5: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(it, "it");
                activity.startActivity(new Intent(activity, BlockActivity.class).putExtra("ask_only", true));
                return UnitUtils();
            }
            default: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(it, "it");
                // Code 3 shows the parent-options list, and it runs only after ParentPinListener
                // has accepted the PIN.
                MainMenuHandler onPinCorrect = new MainMenuHandler(activity, 3);
                EditText pinInput = activity.ui.createEditText(18, "Parent PIN");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Parent PIN");
                ViewGroup column = activity.ui.createColumn(16);
                column.addView(pinInput);
                // The PIN field is wrapped in a column before it becomes the dialog view. Cancel
                // has no listener, so it just closes the dialog.
                builder.setView(column).setPositiveButton("OK", new ParentPinListener(activity, pinInput, onPinCorrect)).setNegativeButton("Cancel", null).show();
                return UnitUtils();
            }
        }
    }

    private Unit UnitUtils() {
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke() {
        switch (action) {
            case 0:
                MainActivity context = this.activity;
                // Code 0 asks the user to activate AdminReceiver as device admin, with an
                // explanation that names the app.
                Intent deviceAdminIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                ComponentName componentName = new ComponentName(context, AdminReceiver.class);
                Intent intent = deviceAdminIntent.putExtra("android.app.extra.DEVICE_ADMIN", componentName);
                StringBuilder sb = new StringBuilder();
                sb.append("Stops ");
                sb.append(context.getString(R.string.app_name));
                sb.append(" from being removed without the parent PIN.");
                Intent intent2 = intent.putExtra("android.app.extra.ADD_EXPLANATION", sb.toString());
                context.startActivity(intent2);
                return UnitUtils();
            case 1:
                MainActivity context2 = this.activity;
                // Code 1 opens the battery-optimization exemption prompt for this package, which
                // is addressed by a package: URI.
                Intent batteryIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + context2.getPackageName()));
                context2.startActivity(batteryIntent);
                return UnitUtils();
            case 2:
                Activity activity = this.activity;
                // Code 2 requests notification permission under request code 2.
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 2);
                return UnitUtils();
            case 3:
                MainActivity context3 = this.activity;
                String[] items = {"Unlock settings for 15 minutes", "Disconnect this device"};
                // Code 3 lists two parent options. DialogChoiceListener with choice 4 receives the
                // picked index: 0 unlocks settings and 1 disconnects.
                new AlertDialog.Builder(context3).setTitle("Parent options").setItems(items, new DialogChoiceListener(context3, 4)).show();
                return UnitUtils();
            case 4:
                Context activity2 = this.activity;
                // Code 4 opens the usage access settings page.
                activity2.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                return UnitUtils();
            case 8:
                MainActivity context4 = this.activity;
                // Code 8 opens the draw-over-other-apps permission page for this package.
                Intent intent3 = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + context4.getPackageName()));
                context4.startActivity(intent3);
                return UnitUtils();
            case 9:
                MainActivity activity3 = this.activity;
                // A result of 0 means granted, so this branch runs only while fine location is
                // missing. Fine and coarse location are requested together under request code 3.
                if (activity3.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
                    String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                    activity3.requestPermissions(permissions, 3);
                } else if (Build.VERSION.SDK_INT >= 29) {
                    // With fine location already granted, API 29 and above also need background
                    // location, which is asked for through this dialog's Continue button
                    // (DialogChoiceListener choice 0). Below API 29 nothing more happens.
                    new AlertDialog.Builder(activity3).setTitle("Allow all the time").setMessage("So a parent can find this phone even when " + activity3.getString(R.string.app_name) + " isn't open, choose \u201cAllow all the time\u201d on the next screen. The location is only checked when a parent taps Locate.").setPositiveButton("Continue", new DialogChoiceListener(activity3, 0)).show();
                }
                return UnitUtils();
            case 10:
                MainActivity context5 = this.activity;
                StringBuilder sb2 = new StringBuilder();
                sb2.append("On the next screen, switch on \u201cAllow from this source\u201d so ");
                sb2.append(context5.getString(R.string.app_name));
                sb2.append(" can install its own updates. It only ever installs ");
                sb2.append(context5.getString(R.string.app_name));
                sb2.append(" itself.");
                // Continue leads to choice 3, the install-unknown-apps page for this package. This
                // branch returns the dialog rather than Unit.INSTANCE.
                AlertDialog dialog2 = new AlertDialog.Builder(context5).setTitle("Automatic updates").setMessage(sb2.toString()).setPositiveButton("Continue", new DialogChoiceListener(context5, 3)).show();
                return dialog2;
            case 7:
                MainActivity context6 = this.activity;
                // The app name is read once and inserted three times into the instructions.
                String appName = context6.getString(R.string.app_name);
                Intrinsics.checkNotNullExpressionValue(appName, "getString(...)");
                StringBuilder sb3 = new StringBuilder();
                sb3.append("On the next screen, open \u201cInstalled apps\u201d or \u201cDownloaded apps\u201d, choose ");
                sb3.append(appName);
                sb3.append(" and turn it on.\n\nIf ");
                sb3.append(appName);
                sb3.append(" is greyed out or says \u201cRestricted setting\u201d: go to Settings \u203a Apps \u203a ");
                sb3.append(appName);
                sb3.append(", tap \u22ee (top right) \u203a \u201cAllow restricted settings\u201d, confirm, then come back and try again. (Android does this for apps installed from a website instead of the Play Store.)");
                // Open settings goes to the accessibility settings (choice 1), and App info goes
                // to this app's details page (choice 2).
                AlertDialog dialog3 = new AlertDialog.Builder(context6).setTitle("Turn on accessibility").setMessage(sb3.toString()).setPositiveButton("Open settings", new DialogChoiceListener(context6, 1)).setNeutralButton("App info", new DialogChoiceListener(context6, 2)).show();
                return dialog3;
            default:
                Activity activity4 = this.activity;
                // VpnService.prepare returns an Intent while VPN consent is still needed, and that
                // Intent is launched for request code 1. A null return means consent is already
                // given, so the filter VPN starts at once and the activity is recreated.
                Intent vpnIntent = VpnService.prepare(activity4);
                if (vpnIntent != null) {
                    activity4.startActivityForResult(vpnIntent, 1);
                } else {
                    AgentUtilsKt.startFilterVpn(activity4);
                    activity4.recreate();
                }
                return UnitUtils();
        }
    }
}
