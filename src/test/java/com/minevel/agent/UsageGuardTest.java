/*
 * Exercises UsageGuard's rules directly, without a service: computeUsage over shadowed usage
 * events, and evaluate for downtime, the daily limit, per-app limits and blocked Android
 * categories. Each test saves a policy with a chosen zone through savePolicy and reads back
 * UsageGuard.policy. usage sets UsageGuard.usage with a fresh refresh time so evaluate takes the
 * given minutes as they are. reset clears the static policy and launcher cache so no test sees
 * another's state.
 */
package com.minevel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.pm.ApplicationInfo;

import app.agent.util.BlockKind;
import app.agent.util.PolicySnapshot;
import app.agent.util.UsageGuard;
import app.agent.util.UsageSummary;
import app.agent.util.Verdict;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of UsageGuard that the dashboard (job 2) and app blocking (job 7) rest on. */
@RunWith(RobolectricTestRunner.class)
public class UsageGuardTest {
    static final String GAME = "com.example.game";

    @Before
    public void reset() {
        UsageGuard.policy = null;
        // Cleared so the launcher set is built again for each test, after any app that test
        // installs.
        UsageGuard.launcherPackages = null;
    }

    /** A zone where the local hour is now hour. */
    static ZoneId zoneAtHour(int hour) {
        // Example: for hour 3 at 20:00 UTC the raw offset is -17, wrapped to +7 (03:00 next day);
        // for hour 22 at 02:00 UTC it is 20, wrapped to -4 (22:00 the day before).
        int offset = hour - LocalTime.now(ZoneOffset.UTC).getHour();
        return ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset);
    }

    static PolicySnapshot policy(ZoneId zone, JSONObject time, JSONObject rest) throws Exception {
        // The object passed in is changed, which is why callers pass copies such as new
        // JSONObject(everyDay.toString()) when reusing one.
        rest.put("child", new JSONObject().put("timezone", zone.getId())).put("time", time);
        UsageGuard.savePolicy(TestSupport.context(), rest.toString());
        return UsageGuard.policy;
    }

    /** Usage as the last refresh left it, so evaluate uses it as it is. */
    static void usage(int totalMinutes, int gameMinutes) {
        Map<String, Long> perApp = new HashMap<>();
        ((Map) perApp).put(GAME, gameMinutes);
        UsageGuard.usage = new UsageSummary(totalMinutes, perApp);
        UsageGuard.lastRefreshMillis = System.currentTimeMillis();
    }

    static Verdict game() {
        return UsageGuard.INSTANCE.evaluate(TestSupport.context(), GAME);
    }

    @Test
    public void computeUsageCountsForegroundSessions() throws Exception {
        PolicySnapshot policy = policy(ZoneOffset.UTC, new JSONObject(),
                new JSONObject().put("apps", new JSONObject().put("always_allowed", new JSONArray().put("com.example.books"))));
        // Worked trace over the 490 s window: game 0 to 90 s is 90 s, 1 minute; video 100 to 160 s
        // ends at screen-off (60 s), then 200 to 430 s until books comes up (230 s), 290 s or 4
        // minutes; books runs 430 to 490 s, 1 minute. The total is 90 + 290 = 380 s, 6 minutes,
        // without books; truncating per app first would give only 5.
        long t0 = System.currentTimeMillis() - 600_000;
        UsageStatsManager stats = TestSupport.context().getSystemService(UsageStatsManager.class);
        shadowOf(stats).addEvent(GAME, t0, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(stats).addEvent(GAME, t0 + 90_000, UsageEvents.Event.ACTIVITY_PAUSED);
        shadowOf(stats).addEvent("com.example.video", t0 + 100_000, UsageEvents.Event.ACTIVITY_RESUMED);
        // Screen-off closes the open video session; the video's second resume starts a new one,
        // and a different app's resume closes it.
        shadowOf(stats).addEvent("android", t0 + 160_000, UsageEvents.Event.SCREEN_NON_INTERACTIVE);
        shadowOf(stats).addEvent("com.example.video", t0 + 200_000, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(stats).addEvent("com.example.books", t0 + 430_000, UsageEvents.Event.ACTIVITY_RESUMED);
        UsageSummary summary = UsageGuard.computeUsage(TestSupport.context(), t0, t0 + 490_000, policy);
        assertEquals(Integer.valueOf(1), ((Map) summary.perApp).get(GAME));
        assertEquals("60 s, then 230 s after the screen came back", Integer.valueOf(4), ((Map) summary.perApp).get("com.example.video"));
        assertEquals(Integer.valueOf(1), ((Map) summary.perApp).get("com.example.books"));
        assertEquals("90 s + 290 s, summed before truncating; always-allowed apps left out", 6, summary.totalMinutes);
    }

    @Test
    public void downtimeRunsAcrossMidnight() throws Exception {
        JSONObject bedtime = new JSONObject().put("name", "Bedtime").put("start", "21:00").put("end", "07:00");
        JSONObject everyDay = new JSONObject().put("downtime", new JSONArray().put(new JSONObject(bedtime.toString()).put("days", "0123456")));
        policy(zoneAtHour(22), new JSONObject(), everyDay);
        // At 22:00 the 21:00–07:00 window is open, and the verdict names the time it ends.
        assertEquals(new Verdict(BlockKind.DOWNTIME, "Bedtime until 07:00", null), game());
        policy(zoneAtHour(12), new JSONObject(), new JSONObject(everyDay.toString()));
        assertNull(game());
        // The bounds keep ASCII digits where the device language shows others.
        Locale shown = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar"));
        // The finally restores the JVM-wide default locale even when the assertion fails, so later
        // tests keep the usual digits.
        try {
            assertNull(game());
        } finally {
            Locale.setDefault(shown);
        }

        // At 03:00 the window belongs to the day before, so the previous day has to be listed.
        ZoneId night = zoneAtHour(3);
        // DayOfWeek values run 1 for Monday to 7 for Sunday, so today is 0 for Monday up to 6, the
        // numbering the days string uses here.
        int today = ZonedDateTime.now(night).getDayOfWeek().getValue() - 1;
        // Adding 6 and taking mod 7 steps back one day without going negative: Monday's 0 becomes
        // 6.
        String yesterday = String.valueOf((today + 6) % 7);
        policy(night, new JSONObject(), new JSONObject().put("downtime", new JSONArray().put(new JSONObject(bedtime.toString()).put("days", yesterday))));
        assertEquals(BlockKind.DOWNTIME, game().kind);
        // Listing only today at 03:00 must not block, because the window running now began the
        // evening before.
        policy(night, new JSONObject(), new JSONObject().put("downtime", new JSONArray().put(new JSONObject(bedtime.toString()).put("days", String.valueOf(today)))));
        assertNull(game());
    }

    @Test
    public void dailyLimitTakesTheWeekendLimitOnWeekends() throws Exception {
        ZoneId zone = zoneAtHour(12);
        // Values 6 and 7 are Saturday and Sunday.
        boolean weekend = ZonedDateTime.now(zone).getDayOfWeek().getValue() >= 6;
        policy(zone, new JSONObject().put("weekday_limit", 30).put("weekend_limit", 90)
                .put("bonus_minutes_today", 15).put("used_other_devices_today", 10), new JSONObject());
        usage(5, 5);
        // Example on a weekday: 30 + 15 bonus - 5 used here - 10 used on other devices leaves 30
        // minutes; on a weekend 90 + 15 - 5 - 10 leaves 90.
        assertEquals(Integer.valueOf((weekend ? 90 : 30) + 15 - 5 - 10), UsageGuard.INSTANCE.remainingMinutes(RuntimeEnvironment.getApplication()));
        assertNull(game());
        // 35 minutes (95 on a weekend) leaves 30 + 15 - 35 - 10 = 0, which evaluate reports as
        // time up.
        usage(weekend ? 95 : 35, 5);
        assertEquals(new Verdict(BlockKind.TIME, "Screen time is up for today", null), game());
    }

    @Test
    public void appLimitsCountTheBonusAndCategoriesSpareUnblockedApps() throws Exception {
        JSONObject time = new JSONObject().put("app_limits", new JSONObject().put(GAME, 30)).put("app_bonus_today", new JSONObject().put(GAME, 10));
        policy(ZoneOffset.UTC, time, new JSONObject());
        // The game's 30-minute limit plus its 10-minute bonus makes 40: at 39 it still runs, at 40
        // it is blocked and the verdict names the package.
        usage(39, 39);
        assertNull(game());
        usage(40, 40);
        assertEquals(new Verdict(BlockKind.APP_TIME, "Time for this app is up for today", GAME), game());

        // Category blocking reads the installed app's Android category, so the game is installed
        // as a launchable app in the game category before the policy lists "game".
        TestSupport.installApp(GAME, "Space Game", ApplicationInfo.CATEGORY_GAME);
        JSONObject apps = new JSONObject().put("blocked_android_categories", new JSONArray().put("game"));
        policy(ZoneOffset.UTC, new JSONObject(), new JSONObject().put("apps", apps));
        assertEquals(new Verdict(BlockKind.APP, "Apps like this are blocked", GAME), game());
        // Listing the package as unblocked overrides its blocked category.
        policy(ZoneOffset.UTC, new JSONObject(), new JSONObject().put("apps", new JSONObject(apps.toString()).put("unblocked", new JSONArray().put(GAME))));
        assertNull(game());
    }
}
