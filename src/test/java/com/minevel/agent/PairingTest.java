/*
 * Pairs through MainActivity's form against a live ParentServer. connect fills the three inputs by
 * their hints and presses the button, returning the activity so the test can watch it. The success
 * test gets a fresh code from the parent's side, waits for the dashboard and then checks what was
 * stored and that the server lists one device. The failure test shows that length errors appear at
 * once while an unknown code is rejected by the server later, and that none of them leaves a token
 * or closes the form.
 */
package com.minevel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import app.agent.util.ShieldClient;

import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ParentServer;

/** Job 1: pairing this device from MainActivity's form with the parent's server. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    ParentServer server;

    @Before
    public void startServer() throws Exception {
        server = new ParentServer(0, "Sam", ZoneId.of("UTC"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    MainActivity connect(String code, String pin) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The trailing slash and the spaces around the code check that input is trimmed: the
        // stored server is later expected to equal the url without the slash.
        Screens.input(activity, "Server address").setText(server.url() + "/");
        Screens.input(activity, "Pairing code").setText(" " + code + " ");
        Screens.input(activity, "parent PIN").setText(pin);
        Screens.click(activity, "Connect this device");
        return activity;
    }

    @Test
    public void codeAndPinPairTheDeviceAndShowTheDashboard() throws Exception {
        String code = TestSupport.parent(server, "POST", "/parent/codes", null).getString("code");
        MainActivity activity = connect(code, "2468");
        TestSupport.waitFor("the dashboard", () -> Screens.find(activity, "Protecting Sam") != null);
        SharedPreferences prefs = TestSupport.prefs();
        assertNotNull(prefs.getString("token", null));
        assertEquals(server.url(), prefs.getString("server", null));
        assertEquals("Sam", prefs.getString("child_name", null));
        // The expected hash is recomputed with ShieldClient.hash from the salt the pairing stored
        // and the PIN typed in, so the test does not depend on the salt's value.
        assertEquals(ShieldClient.hash(prefs.getString("pin_salt", ""), "2468"), prefs.getString("pin_hash", null));
        assertEquals(1, TestSupport.parent(server, "GET", "/parent/state", null).getJSONArray("devices").length());
    }

    @Test
    public void badCodesAndPinsKeepTheFormWithTheirMessage() throws Exception {
        MainActivity shortCode = connect("ABCDE", "2468");
        // Length checks answer without the server, so find works straight away; only the unknown
        // code needs a wait.
        assertNotNull(Screens.find(shortCode, "Enter the 6-character code from the dashboard."));
        MainActivity shortPin = connect("ABCDEF", "123");
        assertNotNull(Screens.find(shortPin, "Choose a 4–8 digit PIN."));
        MainActivity unknown = connect("ZZZZZZ", "2468");
        TestSupport.waitFor("the server's error", () -> Screens.find(unknown, "Unknown pairing code") != null);
        // After all three failed attempts no token may be stored, and the last form is still
        // shown.
        assertNull(TestSupport.prefs().getString("token", null));
        assertNotNull(Screens.find(unknown, "Connect this device"));
    }
}
