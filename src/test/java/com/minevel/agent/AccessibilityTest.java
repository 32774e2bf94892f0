package com.minevel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.agent.util.UsageGuard;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7 and 16: GuardAccessibilityService blocks apps, sites and the settings of this app. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    GuardAccessibilityService service;

    @Before
    public void start() throws Exception {
        policy(new JSONObject());
        service = Robolectric.setupService(GuardAccessibilityService.class);
    }

    static void policy(JSONObject extra) throws Exception {
        UsageGuard.policy = null;
        UsageGuard.launcherPackages = null;
        JSONObject policy = new JSONObject()
                .put("apps", new JSONObject().put("blocked", new JSONArray().put("com.example.game").put("com.example.books"))
                        .put("always_allowed", new JSONArray().put("com.example.books")))
                .put("web", new JSONObject().put("blocked_domains", new JSONArray().put("bad.example")));
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            policy.put(key, extra.get(key));
        }
        UsageGuard.savePolicy(TestSupport.context(), policy.toString());
    }

    /** Sends the event for a window of pkg showing root; returns the block screen it opened, or null. */
    Intent window(int type, String pkg, AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        Intent block = null;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(BlockActivity.class.getName())) block = started;
        }
        return block;
    }

    static AccessibilityNodeInfo screen(String viewId, String text) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
        child.setViewIdResourceName(viewId);
        child.setText(text);
        shadowOf(root).addChild(child);
        return root;
    }

    int lastGlobalAction() {
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        return actions.get(actions.size() - 1);
    }

    @Test
    public void appWindowsGetTheirVerdict() throws Exception {
        Intent blocked = window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.game", null);
        assertEquals("APP", blocked.getStringExtra("kind"));
        assertEquals("This app is blocked", blocked.getStringExtra("reason"));
        assertEquals("com.example.game", blocked.getStringExtra("pkg"));
        assertFalse(blocked.getBooleanExtra("tamper", true));
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, lastGlobalAction());

        assertNull("always allowed", window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.books", null));
        assertNull("content changes alone give no app verdict", window(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.game", null));

        policy(new JSONObject().put("paused_until", Instant.now().plusSeconds(3600).toString()));
        Intent paused = window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.chat", null);
        assertEquals("PAUSED", paused.getStringExtra("kind"));
        assertEquals("Your parent paused this device", paused.getStringExtra("reason"));
    }

    @Test
    public void blockedSitesInTheAddressBarOpenTheSiteBlockScreen() {
        Intent site = window(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome",
                screen("com.android.chrome:id/url_bar", "ads.bad.example/page?x=1"));
        assertEquals("ads.bad.example", site.getStringExtra("site"));
        assertEquals("This site is blocked", site.getStringExtra("reason"));
        assertFalse(site.getBooleanExtra("tamper", true));
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, lastGlobalAction());

        assertNull(window(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome",
                screen("com.android.chrome:id/url_bar", "https://notbad.example/")));
        assertNull("another view's text is no address",
                window(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", screen("com.android.chrome:id/title", "bad.example")));
    }

    @Test
    public void settingsShowingThisAppAreLockedUntilTheParentUnlocks() throws Exception {
        String appName = service.getString(R.string.app_name);
        Intent locked = window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.settings", screen(null, appName));
        assertTrue(locked.getBooleanExtra("tamper", false));
        assertEquals("Settings are locked", locked.getStringExtra("reason"));
        JSONObject event = new JSONArray(TestSupport.prefs().getString("events", "[]")).getJSONObject(0);
        assertEquals("tamper", event.getString("kind"));
        assertEquals("Settings", event.getString("value"));

        assertNull("other settings screens stay open",
                window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.settings", screen(null, "Wi-Fi")));
        TestSupport.prefs().edit().putLong("maintenance_until", System.currentTimeMillis() + 900_000).commit();
        assertNull(window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.settings", screen(null, appName)));
    }
}
