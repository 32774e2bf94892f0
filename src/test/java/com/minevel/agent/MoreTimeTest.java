/*
 * Drives a child's request for more time from the dashboard to the parent's answer. Each test
 * pairs with a fresh ParentServer, follows the dashboard's button to BlockActivity, submits a
 * reason and waits until the server lists the request. The parent's decision is posted to the same
 * server, and the test then waits for the still-open BlockActivity to show it.
 */
package com.minevel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ParentServer;

/** Job 4: asking for more time from the dashboard, and the parent's answer. */
@RunWith(RobolectricTestRunner.class)
public class MoreTimeTest {
    ParentServer server;

    @Before
    public void pairDevice() throws Exception {
        server = new ParentServer(0, "Sam", ZoneId.of("UTC"));
        TestSupport.pair(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    JSONArray requests() throws Exception {
        return TestSupport.parent(server, "GET", "/parent/state", null).getJSONArray("requests");
    }

    /**
     * count is the total number of requests the server must hold afterwards, so a second request
     * waits for 2 and is not satisfied by the first one still listed.
     */
    BlockActivity askForMoreTime(String reason, int count) throws Exception {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(dashboard, "Ask for more time");
        // Robolectric only records the intent the dashboard starts, so the test builds
        // BlockActivity from that intent to follow the user's path.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), next.getComponent().getClassName());
        BlockActivity block = Robolectric.buildActivity(BlockActivity.class, next).setup().get();
        assertNotNull(Screens.find(block, "Need more time?"));
        Screens.input(block, "Why?").setText(reason);
        Screens.click(block, "Ask for more time");
        // The request is sent in the background, so the parent's view is polled until it holds
        // count requests rather than read once.
        TestSupport.stateWhen(server, "the request", state -> state.getJSONArray("requests").length() == count);
        return block;
    }

    void decide(int id, String status, int minutes) throws Exception {
        TestSupport.parent(server, "POST", "/parent/requests/" + id,
                new JSONObject().put("status", status).put("minutes_granted", minutes));
    }

    @Test
    public void parentApprovesThenDenies() throws Exception {
        // The returned activity stays open, so the approval has to reach an already shown screen,
        // not a newly started one.
        BlockActivity first = askForMoreTime("finishing homework", 1);
        JSONObject request = requests().getJSONObject(0);
        assertEquals("more_time", request.getString("type"));
        assertEquals("finishing homework", request.getString("reason"));
        decide(request.getInt("id"), "approved", 15);
        TestSupport.waitFor("the approval", () -> Screens.find(first, "Your parent said yes: +15 minutes") != null);
        // The loop drains every service start the activity recorded and passes if any of them is
        // AgentService with sync_now set to true.
        boolean syncNow = false;
        for (Intent started; (started = shadowOf(first).getNextStartedService()) != null; ) {
            syncNow |= started.getComponent().getClassName().equals(AgentService.class.getName())
                    && started.getBooleanExtra("sync_now", false);
        }
        assertTrue("a sync was asked for", syncNow);

        // The second request goes to the same server, so it is the entry at index 1 and its own id
        // is read from there.
        BlockActivity second = askForMoreTime("one more level", 2);
        decide(requests().getJSONObject(1).getInt("id"), "denied", 0);
        TestSupport.waitFor("the denial", () -> Screens.find(second, "Your parent said not right now.") != null);
    }
}
