/*
 * Robolectric tests of the agent's background work against an in-process ParentServer paired in
 * setup. One test checks that a boot broadcast starts both AgentService and FilterVpnService.
 * Another checks that a package-added broadcast drops UsageGuard's cached launcher packages and
 * that the next upload carries the new app's name and category. The last checks that the time-left
 * warning is posted once and not reposted the same day. Setup clears UsageGuard's static policy
 * and refresh time so a policy cached by an earlier test is not reused.
 */
package com.minevel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import app.agent.util.ServiceTask;
import app.agent.util.UsageGuard;

import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import server.ParentServer;

/** Jobs 14, 15 and 17: start after boot, the app list, the time-left notification. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * A fresh server per test, stopped in stop() after any service built here is destroyed.
     */
    ParentServer server;
    ServiceController<AgentService> controller;

    @Before
    public void pairDevice() throws Exception {
        server = new ParentServer(0, "Sam", ZoneId.of("UTC"));
        TestSupport.pair(server);
        // UsageGuard keeps its policy and last refresh time in static fields, so both are cleared
        // before each test.
        UsageGuard.policy = null;
        UsageGuard.lastRefreshMillis = 0;
    }

    @After
    public void stop() {
        // The boot test never builds a service, so controller is still null there.
        if (controller != null) controller.destroy();
        server.stop();
    }

    /**
     * Each getNextStartedService call removes one intent from the queue, so this loop drains it
     * and returns the class names of every service started so far, without duplicates.
     */
    static Set<String> startedServices() {
        Set<String> names = new HashSet<>();
        // A null intent means the queue is empty.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void bootStartsTheAgentAndThePreparedFilter() {
        // A null prepare result means VPN consent is already given, so the boot path can start the
        // filter without asking.
        ShadowVpnService.setPrepareResult(null);
        // setPackage limits the broadcast to this app's own receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(TestSupport.context().getPackageName()));
        // Runs the receiver and whatever it posts to the main thread before the started services
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> started = startedServices();
        assertTrue(started.contains(AgentService.class.getName()));
        assertTrue(started.contains(FilterVpnService.class.getName()));
    }

    @Test
    public void packageChangesClearTheExemptionsAndUploadTheAppList() throws Exception {
        controller = Robolectric.buildService(AgentService.class).create();
        // Waits until the agent has stored a last_sync time, so the app list checked below comes
        // from a later upload.
        TestSupport.waitFor("the first sync", () -> TestSupport.prefs().getLong("last_sync", 0) > 0);
        // Calling isExempt fills UsageGuard.launcherPackages; the assertNull after the broadcast
        // then shows that the broadcast cleared that cache.
        UsageGuard.INSTANCE.isExempt(controller.get(), "com.example.game");
        TestSupport.installApp("com.example.game", "Space Game", ApplicationInfo.CATEGORY_GAME);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UsageGuard.launcherPackages);
        // Polls the server until the first device reports at least one app, then takes that app
        // array.
        JSONArray apps = TestSupport.stateWhen(server, "the app list",
                state -> state.getJSONArray("devices").getJSONObject(0).getJSONArray("apps").length() > 0)
                .getJSONArray("devices").getJSONObject(0).getJSONArray("apps");
        // If the game is missing, game stays null and the getString below fails the test.
        JSONObject game = null;
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("package").equals("com.example.game")) game = apps.getJSONObject(i);
        }
        assertEquals("Space Game", game.getString("name"));
        assertEquals("game", game.getString("category"));
    }

    @Test
    public void oneTimeLeftNotificationADay() throws Exception {
        // Without this permission the warning could not be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The same 5-minute limit on weekdays and weekends makes the result independent of the day
        // the test runs.
        TestSupport.parent(server, "PUT", "/parent/policy",
                new JSONObject().put("time", new JSONObject().put("weekday_limit", 5).put("weekend_limit", 5)));
        NotificationManager notifications = TestSupport.context().getSystemService(NotificationManager.class);
        controller = Robolectric.buildService(AgentService.class).create();
        // Notification id 2 carries the time-left warning.
        TestSupport.waitFor("the warning", () -> shadowOf(notifications).getNotification(2) != null);
        assertEquals("5 minutes of screen time left today.", shadowOf(notifications).getNotification(2).extras.getString("android.text"));

        // Cancelling first and then running a ServiceTask directly shows that a second pass on the
        // same day does not post the warning again.
        notifications.cancel(2);
        new ServiceTask(controller.get(), 0).run();
        assertNull("one a day", shadowOf(notifications).getNotification(2));
    }
}
