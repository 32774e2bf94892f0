package com.minevel.agent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.agent.util.ShieldClient;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import server.ParentServer;

/** What the tests share: the agent's preferences, waiting on background work, the parent's side. */
final class TestSupport {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().createDeviceProtectedStorageContext().getSharedPreferences("minevel", 0);
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 15 s of real time. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Installs a launchable app with a name and an Android category. */
    static void installApp(String pkg, String label, int category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = category;
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** A test of the parent's view of the server's state. */
    interface StateCheck {
        boolean holds(JSONObject state) throws Exception;
    }

    /** Waits until the parent's view of the server (GET /parent/state) passes the check; returns it. */
    static JSONObject stateWhen(ParentServer server, String what, StateCheck check) throws InterruptedException {
        JSONObject[] state = new JSONObject[1];
        waitFor(what, () -> {
            try {
                state[0] = parent(server, "GET", "/parent/state", null);
                return check.holds(state[0]);
            } catch (Exception notYet) {
                return false;
            }
        });
        return state[0];
    }

    /** A call a parent makes on the dashboard server. */
    static JSONObject parent(ParentServer server, String method, String path, JSONObject body) throws Exception {
        return new ShieldClient(context()).request(server.url() + path, method, body, false);
    }

    /** Pairs this device with the server the way PairingHandler stores the answer. */
    static void pair(ParentServer server) throws Exception {
        String code = parent(server, "POST", "/parent/codes", null).getString("code");
        JSONObject answer = new ShieldClient(new ShieldClient(context())).pair(server.url(), code, "Test phone");
        prefs().edit().putString("server", server.url()).putString("token", answer.getString("token"))
                .putString("child_name", answer.getJSONObject("child").getString("name")).commit();
    }
}
