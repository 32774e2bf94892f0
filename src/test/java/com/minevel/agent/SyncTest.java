/*
 * Checks AgentService's sync with a paired ParentServer. Before each test the device is paired,
 * UsageGuard's static policy and refresh time are cleared, and a policy naming the test's zone is
 * saved. The first test seeds usage events and a tamper event, creates the service and waits for
 * last_sync, then reads the server's view of the device and the policy the service saved. The
 * second stops the server after a first sync and checks that a failed sync keeps the queued events
 * and leaves last_sync untouched.
 */
package com.minevel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import app.agent.util.ShieldClient;
import app.agent.util.UsageGuard;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import server.ParentServer;

/** Job 6: AgentService's background sync with the parent's server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    ParentServer server;
    ServiceController<AgentService> controller;
    /**
     * Chosen once per test instance, so the server and the saved policy count days in the same
     * zone.
     */
    final ZoneId zone = noonZone();

    /** A zone where it is about noon now, so today's usage never straddles midnight. */
    static ZoneId noonZone() {
        // Example: at 17:xx UTC the offset is 12 - 17 = -5, giving 12:xx local. Offsets run from
        // +12 at hour 0 to -11 at hour 23, all accepted by ZoneOffset.ofHours.
        return ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour());
    }

    @Before
    public void pairDevice() throws Exception {
        server = new ParentServer(0, "Sam", zone);
        TestSupport.pair(server);
        // These fields are static and outlive a test, so they are cleared to keep one test's state
        // out of the next.
        UsageGuard.policy = null;
        UsageGuard.lastRefreshMillis = 0;
        UsageGuard.savePolicy(TestSupport.context(), new JSONObject().put("child", new JSONObject().put("timezone", zone.getId())).toString());
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
        server.stop();
    }

    @Test
    public void tickUploadsUsageAndEventsAndSavesThePolicy() throws Exception {
        // The limits and the 300-second interval are set on the server before the service exists,
        // so the first sync has to bring them into UsageGuard.policy.
        TestSupport.parent(server, "PUT", "/parent/policy", new JSONObject()
                .put("time", new JSONObject().put("weekday_limit", 90).put("weekend_limit", 90)).put("sync_seconds", 300));
        long now = System.currentTimeMillis();
        UsageStatsManager stats = TestSupport.context().getSystemService(UsageStatsManager.class);
        // A resume 180 s ago and a pause 60 s ago make one 120-second session, reported as 2
        // minutes both in the total and for the game.
        shadowOf(stats).addEvent("com.example.game", now - 180_000, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(stats).addEvent("com.example.game", now - 60_000, UsageEvents.Event.ACTIVITY_PAUSED);
        new ShieldClient(TestSupport.context()).recordEvent("tamper", "Parent PIN", "Wrong parent PIN entered");

        controller = Robolectric.buildService(AgentService.class).create();
        // last_sync becomes nonzero only when a sync has succeeded, so polling it waits for the
        // background work.
        TestSupport.waitFor("a sync", () -> TestSupport.prefs().getLong("last_sync", 0) > 0);

        JSONObject device = TestSupport.parent(server, "GET", "/parent/state", null).getJSONArray("devices").getJSONObject(0);
        assertEquals(2, device.getJSONObject("usage").getInt("total_minutes"));
        JSONObject app = device.getJSONObject("usage").getJSONArray("apps").getJSONObject(0);
        assertEquals("com.example.game", app.getString("package"));
        assertEquals(2, app.getInt("minutes"));
        assertEquals("tamper", device.getJSONArray("events").getJSONObject(0).getString("kind"));
        // A successful upload empties the queue of events in prefs.
        assertEquals("[]", TestSupport.prefs().getString("events", "[]"));
        assertEquals(Integer.valueOf(90), UsageGuard.policy.weekdayLimit);
        assertEquals(300, UsageGuard.policy.syncSeconds);
        // The setup policy had no child name, so finding "Sam" shows the server's policy replaced
        // it.
        assertEquals("Sam", UsageGuard.policy.json.getJSONObject("child").getString("name"));
    }

    @Test
    public void failedSyncKeepsTheEvents() throws Exception {
        controller = Robolectric.buildService(AgentService.class).create();
        TestSupport.waitFor("a sync", () -> TestSupport.prefs().getLong("last_sync", 0) > 0);
        long lastSync = TestSupport.prefs().getLong("last_sync", 0);
        // With the server stopped, the sync below has no one to upload to.
        server.stop();
        new ShieldClient(TestSupport.context()).recordEvent("domain", "bad.example", "This site is blocked");
        // The prefs are read straight after this call, so the failed attempt has to be complete
        // when sync returns.
        controller.get().sync();
        JSONArray events = new JSONArray(TestSupport.prefs().getString("events", "[]"));
        assertEquals(1, events.length());
        assertEquals("bad.example", events.getJSONObject(0).getString("value"));
        // last_sync keeps the earlier success, while syncStartedAt shows a later attempt did
        // begin.
        assertEquals(lastSync, TestSupport.prefs().getLong("last_sync", 0));
        assertTrue(controller.get().syncStartedAt >= lastSync);
    }
}
