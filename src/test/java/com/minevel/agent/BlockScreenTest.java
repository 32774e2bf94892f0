/*
 * Robolectric tests of BlockActivity, opened through BlockLauncher as the agent does, against an
 * in-process ParentServer. Each kind of block (downtime, app time, blocked app, blocked site) is
 * checked for the request type, app_key, label and reason it sends. Settings and paused blocks are
 * checked for offering no request and only a way home. The home button and Back must both start
 * the home screen and finish the activity. After a request is sent, the color-pop game is shown;
 * the test places bubbles by hand and checks that only a tap on a target bubble scores and saves
 * the best score.
 */
package com.minevel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import app.agent.util.BlockKind;
import app.agent.util.BlockLauncher;
import app.agent.util.Bubble;
import app.agent.util.BubbleColor;
import app.agent.util.PopView;
import app.agent.util.UsageGuard;
import app.agent.util.Verdict;

import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ParentServer;

/** Jobs 8 and 9: the block screen's requests by kind, its way home, and the game while waiting. */
@RunWith(RobolectricTestRunner.class)
public class BlockScreenTest {
    /**
     * A fresh server per test; the requests it collects accumulate within one test, which ask()
     * relies on.
     */
    ParentServer server;

    @Before
    public void pairDevice() throws Exception {
        server = new ParentServer(0, "Sam", ZoneId.of("UTC"));
        TestSupport.pair(server);
        UsageGuard.policy = null;
        UsageGuard.lastRefreshMillis = 0;
        // Installing the game gives the package a label, so the unblock request can carry "Space
        // Game".
        TestSupport.installApp("com.example.game", "Space Game", ApplicationInfo.CATEGORY_GAME);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the block screen the way the agent does, through BlockLauncher. */
    static BlockActivity block(String pkg, BlockKind kind, String reason, String site, int index) {
        BlockLauncher.launch(TestSupport.context(), pkg, new Verdict(kind, reason, null), site, index);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
    }

    /** Taps the ask button and returns the request the parent then sees. */
    JSONObject ask(BlockActivity activity, String button, int count) throws Exception {
        Screens.click(activity, button);
        JSONArray requests = TestSupport.stateWhen(server, "request " + count,
                state -> state.getJSONArray("requests").length() == count).getJSONArray("requests");
        TestSupport.waitFor("the game", () -> activity.gameContainer.getVisibility() == View.VISIBLE);
        return requests.getJSONObject(count - 1);
    }

    @Test
    public void eachKindOfBlockAsksForWhatFitsIt() throws Exception {
        BlockActivity downtime = block(null, BlockKind.DOWNTIME, "Bedtime until 07:00", null, 24);
        assertNotNull(Screens.find(downtime, "Bedtime until 07:00"));
        // Text typed into the "Why?" field is sent as the request's reason.
        Screens.input(downtime, "Why?").setText("homework");
        JSONObject asked = ask(downtime, "Ask to use it now", 1);
        assertEquals("downtime", asked.getString("type"));
        assertEquals("homework", asked.getString("reason"));

        BlockActivity appTime = block("com.example.game", BlockKind.APP_TIME, "Time for this app is up for today", null, 24);
        asked = ask(appTime, "Ask for more time", 2);
        assertEquals("more_time", asked.getString("type"));
        assertEquals("com.example.game", asked.getString("app_key"));
        // Nothing was typed on this screen, so the reason arrives as JSON null.
        assertTrue(asked.isNull("reason"));

        BlockActivity app = block("com.example.game", BlockKind.APP, "This app is blocked", null, 24);
        asked = ask(app, "Ask to unblock Space Game", 3);
        assertEquals("unblock_app", asked.getString("type"));
        assertEquals("com.example.game", asked.getString("app_key"));
        assertEquals("Space Game", asked.getString("label"));

        // A site block uses the browser package plus a site, and the site rather than the package
        // becomes the request's app_key.
        BlockActivity site = block("com.android.chrome", BlockKind.APP, "This site is blocked", "bad.example", 16);
        assertNotNull(Screens.find(site, "bad.example"));
        asked = ask(site, "Ask to unblock this site", 4);
        assertEquals("unblock_site", asked.getString("type"));
        assertEquals("bad.example", asked.getString("app_key"));

        // A Settings block and a paused device offer no request of any kind, only the way home.
        BlockActivity tamper = block("com.android.settings", BlockKind.APP, "Settings are locked", null, 0);
        BlockActivity paused = block(null, BlockKind.PAUSED, "Your parent paused this device", null, 24);
        for (BlockActivity noRequest : new BlockActivity[] {tamper, paused}) {
            assertNull(Screens.find(noRequest, "Ask"));
            assertNotNull(Screens.find(noRequest, "Go to home screen"));
        }

        // The ask-only screen is built from a plain intent with the ask_only extra, and it reads
        // the remaining time from the saved 30-minute policy.
        UsageGuard.savePolicy(TestSupport.context(), "{\"time\": {\"weekday_limit\": 30, \"weekend_limit\": 30}}");
        BlockActivity askOnly = Robolectric.buildActivity(BlockActivity.class,
                new Intent(TestSupport.context(), BlockActivity.class).putExtra("ask_only", true)).setup().get();
        assertNotNull(Screens.find(askOnly, "Need more time?"));
        assertNotNull(Screens.find(askOnly, "You have 30 minutes left today."));
    }

    @Test
    public void homeButtonAndBackLeaveForTheHomeScreen() {
        BlockActivity byButton = block(null, BlockKind.TIME, "Screen time is up for today", null, 24);
        Screens.click(byButton, "Go to home screen");
        // Leaving must start an activity in the home category and also finish the block screen;
        // Back does the same below.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(byButton.isFinishing());

        BlockActivity byBack = block(null, BlockKind.TIME, "Screen time is up for today", null, 24);
        byBack.onBackPressed();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(byBack.isFinishing());
    }

    @Test
    public void gameWhileWaitingSpawnsBubblesAndScoresTargetTaps() throws Exception {
        BlockActivity activity = block(null, BlockKind.TIME, "Screen time is up for today", null, 24);
        // Sends a request first, because the game only starts after one is sent.
        ask(activity, "Ask for more time", 1);
        PopView game = activity.gameView;
        assertTrue(game.running);
        // Gives the view a 1000 by 800 size; one draw at that size then spawns exactly one bubble.
        game.layout(0, 0, 1000, 800);
        game.onDraw(new Canvas());
        assertEquals(1, game.bubbles.size());

        // Replaces the spawned bubbles with two placed by hand: a bubble of the target color at
        // (200, 200) and a red one at (700, 500).
        game.bubbles.clear();
        long now = System.currentTimeMillis();
        Bubble wrong = new Bubble(700, 500, 90, BubbleColor.RED, now);
        game.bubbles.add(new Bubble(200, 200, 90, game.target, now));
        game.bubbles.add(wrong);
        // A tap at the red bubble's center leaves the score at 0 and records when the wrong tap
        // happened.
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700, 500, 0));
        assertEquals(0, game.score);
        assertTrue("a wrong tap shakes the bubble", wrong.wrongTapAt != 0);
        // A tap at (210, 190), 10 pixels off the target bubble's center, still hits it.
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 210, 190, 0));
        assertEquals(1, game.score);
        // The best score is kept in the "color_pop" preferences, and the heading shows both score
        // and best.
        assertEquals(1, activity.getSharedPreferences("color_pop", 0).getInt("best", 0));
        assertNotNull(Screens.find(activity, "Pop the blue ● ones!   Score 1 · Best 1"));
        // The target bubble was added first, so it is at index 0.
        assertTrue("the target bubble pops", ((Bubble) game.bubbles.get(0)).poppedAt != 0);
    }
}
