/*
 * Robolectric tests of MainActivity's dashboard for a device already marked paired through a
 * stored token and child name. One test checks the time-left line against saved policies and the
 * checklist rows' icons. One presses each row's Turn on control and checks the settings page,
 * permission request, dialog or VPN consent it leads to. One checks the parent PIN: a wrong PIN
 * records an event, and the right one offers a 15-minute unlock or a disconnect that clears the
 * pairing and stops the services. Helpers find a checklist row by its label view's parent and
 * press buttons in the latest AlertDialog.
 */
package com.minevel.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.agent.util.ShieldClient;
import app.agent.util.UsageGuard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** Jobs 2, 3 and 5: the dashboard, its Turn on buttons and the parent options. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Before
    public void paired() {
        // commit() writes at once, so the activity built next already sees the device as paired.
        TestSupport.prefs().edit().putString("token", "t").putString("child_name", "Mia").commit();
        UsageGuard.lastRefreshMillis = 0;
        UsageGuard.policy = null;
    }

    /**
     * Clears the cached policy, saves the given one if any, then builds a set-up MainActivity, so
     * each call shows that policy.
     */
    static MainActivity dashboard(String policy) {
        UsageGuard.policy = null;
        if (policy != null) UsageGuard.savePolicy(TestSupport.context(), policy);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Adds 5 bonus minutes and 3 minutes used on other devices. The expected lines fit limit + 5 -
     * 3: 30 gives 32 minutes, -1 gives 1 minute, and -2 gives 0, shown as time up.
     */
    static String limits(Object weekday, Object weekend) throws Exception {
        return new JSONObject().put("time", new JSONObject().put("weekday_limit", weekday).put("weekend_limit", weekend)
                .put("bonus_minutes_today", 5).put("used_other_devices_today", 3)).toString();
    }

    /** The row of the checklist item with this label: its icon and whether it offers Turn on. */
    static ViewGroup row(Activity activity, String label) {
        return (ViewGroup) Screens.find(activity, label).getParent();
    }

    static void turnOn(Activity activity, String label) {
        ViewGroup row = row(activity, label);
        row.getChildAt(row.getChildCount() - 1).performClick();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Idling the main looper runs the work the dialog click posts before the test checks its
     * effects.
     */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeLeftLineFollowsThePolicyAndUsage() throws Exception {
        // With no saved policy the dashboard waits for settings and shows no sync time.
        MainActivity neverSynced = dashboard(null);
        assertNotNull(Screens.find(neverSynced, "Downloading settings…"));
        assertNull(Screens.find(neverSynced, "Last synced"));
        assertNotNull(Screens.find(dashboard(limits(30, 30)), "32 minutes of screen time left today."));
        assertNotNull(Screens.find(dashboard(limits(-1, -1)), "1 minute of screen time left today."));
        assertNotNull(Screens.find(dashboard(limits(-2, -2)), "Screen time is up for today."));
        assertNotNull(Screens.find(dashboard("{}"), "No daily time limit today."));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // A sync two minutes ago makes the "Last synced " line appear.
        TestSupport.prefs().edit().putLong("last_sync", System.currentTimeMillis() - 120_000).commit();
        MainActivity activity = dashboard("{}");
        ViewGroup notifications = row(activity, "Time-left notifications");
        assertEquals("✅", ((TextView) notifications.getChildAt(0)).getText().toString());
        // A granted setting's row holds only the icon and the label, with no Turn on control.
        assertEquals("no Turn on for a setting that is on", 2, notifications.getChildCount());
        assertEquals("⚠️", ((TextView) row(activity, "Keep running in background").getChildAt(0)).getText().toString());
        assertNotNull(Screens.find(activity, "Last synced "));
    }

    @Test
    public void turnOnOpensEachSettingsPageRequestOrDialog() {
        // With usage stats access denied, the Usage access row offers Turn on.
        shadowOf(TestSupport.context().getSystemService(AppOpsManager.class))
                .setMode("android:get_usage_stats", Process.myUid(), TestSupport.context().getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = dashboard("{}");
        ShadowActivity shadow = shadowOf(activity);
        turnOn(activity, "Usage access");
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", nextStarted().getAction());
        turnOn(activity, "Lock screen when time is up");
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", nextStarted().getAction());
        turnOn(activity, "Uninstall protection");
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", nextStarted().getAction());
        turnOn(activity, "Keep running in background");
        Intent battery = nextStarted();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        assertEquals("package:" + activity.getPackageName(), battery.getDataString());
        turnOn(activity, "Time-left notifications");
        // The notification permission is requested with request code 2.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        // Accessibility and unknown app sources first show a dialog; only its positive button
        // opens the settings page.
        turnOn(activity, "Accessibility");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", nextStarted().getAction());
        turnOn(activity, "Install updates automatically");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", nextStarted().getAction());

        // The first press asks for fine and coarse location. Once fine location is granted, a
        // second press shows a dialog and then asks for background location alone.
        turnOn(activity, "Find this phone");
        assertArrayEquals(new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                shadow.getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        turnOn(activity, "Find this phone");
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {"android.permission.ACCESS_BACKGROUND_LOCATION"}, shadow.getLastRequestedPermission().requestedPermissions);

        // The web filter first asks for VPN consent; once it is given, the filter starts.
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        turnOn(activity, "Web filter");
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Skips other started services until FilterVpnService; if it was never started, the queue
        // runs out and the loop fails the test.
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(FilterVpnService.class.getName()));
        // The filter is started with no action, unlike the "stop" intent used on disconnect.
        assertNull(service.getAction());
    }

    @Test
    public void parentOptionsNeedThePinThenUnlockOrDisconnect() throws Exception {
        new ShieldClient(TestSupport.context()).setPin("2468");
        MainActivity activity = dashboard("{}");
        // A wrong PIN shows a toast and stores an event of kind "tamper" with value "Parent PIN"
        // in the "events" list.
        enterPin(activity, "1111");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        JSONObject tamper = new JSONArray(TestSupport.prefs().getString("events", "[]")).getJSONObject(0);
        assertEquals("tamper", tamper.getString("kind"));
        assertEquals("Parent PIN", tamper.getString("value"));

        enterPin(activity, "2468");
        long before = System.currentTimeMillis();
        // The first option sets maintenance_until 900,000 ms, 15 minutes, ahead; the bounds allow
        // for the clock moving during the click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        long until = TestSupport.prefs().getLong("maintenance_until", 0);
        assertTrue(until >= before + 900_000 && until <= System.currentTimeMillis() + 900_000);

        enterPin(activity, "2468");
        // The second option asks for confirmation and then clears the token and PIN hash, stops
        // AgentService and sends a "stop" action to a started service.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(TestSupport.prefs().getString("token", null));
        assertNull(TestSupport.prefs().getString("pin_hash", null));
        assertEquals(AgentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        boolean vpnStopped = false;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            vpnStopped |= "stop".equals(started.getAction());
        }
        assertTrue(vpnStopped);
        // With the token gone, the activity shows the pairing screen again.
        assertNotNull(Screens.find(activity, "Connect this device"));
    }

    /**
     * Opens the PIN dialog, types into the first EditText found in its window and presses the
     * positive button.
     */
    static void enterPin(MainActivity activity, String pin) {
        Screens.click(activity, "Parent options");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) Screens.texts(dialog.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof EditText).findFirst().get();
        input.setText(pin);
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
