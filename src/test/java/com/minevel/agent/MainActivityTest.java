/*
 * Checks which screen MainActivity builds at launch from the stored pairing state. With no token
 * it shows the pairing form and hides the checklist; with a token and child name stored first, it
 * shows the dashboard greeting and checklist instead. Each test builds a fresh activity through
 * Robolectric and reads its visible text through Screens.
 */
package com.minevel.agent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void unpairedDeviceShowsThePairingForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Screens.find(activity, "Connect this device"));
        assertNotNull(Screens.find(activity, "Set up " + activity.getString(R.string.app_name)));
        assertNull(Screens.find(activity, "Protection checklist"));
    }

    @Test
    public void pairedDeviceShowsTheDashboardAndChecklist() {
        // The token and child name must be written before the activity is built, because the
        // choice of screen is made when it is created; apply updates the in-memory preferences at
        // once, so the new activity sees them.
        TestSupport.prefs().edit().putString("token", "t").putString("child_name", "Mia").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = Screens.all(activity);
        // The whole screen text is the failure message, so a missing greeting shows what was
        // rendered instead.
        assertTrue(screen, screen.contains("Protecting Mia"));
        assertTrue(screen.contains("Protection checklist"));
        assertTrue(screen.contains("Usage access"));
        assertTrue(screen.contains("Web filter"));
        assertNull(Screens.find(activity, "Connect this device"));
    }
}
