/*
 * Robolectric tests of the ring, locate and update commands, each queued at an in-process
 * ParentServer and run when AgentService syncs. run() posts a command, starts the service and
 * returns the result string the device reports for that command id. The ring tests check the
 * countdown notification, RingActivity, the alarm volume raised to the maximum and then restored,
 * and the restore when no sound can be played. The locate test feeds simulated GPS locations. The
 * update test serves random bytes from a local HttpServer and checks that they all reach an
 * install session, then replays the installer's pending-user-action callback.
 */
package com.minevel.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.SystemClock;

import app.agent.util.RingController;
import app.agent.util.UsageGuard;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.ZoneId;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.util.DataSource;

import server.ParentServer;

/** Jobs 11, 12 and 13: the parent's ring, locate and update commands, run by a sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommandsTest.CapturingSession.class)
public class CommandsTest {
    /** Keeps what is written into an install session (Robolectric's own drops it). */
    @Implements(PackageInstaller.Session.class)
    public static class CapturingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static and shared by every session, so the update test resets it before use.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        /**
         * Wraps the session's stream so each byte is also copied into written; FilterOutputStream
         * sends bulk writes through write(int) one byte at a time, so no byte is missed.
         */
        @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override public void write(int b) throws IOException {
                    written.write(b);
                    super.write(b);
                }
            };
        }
    }

    ParentServer server;
    ServiceController<AgentService> controller;
    final Context context = TestSupport.context();

    @Before
    public void pairDevice() throws Exception {
        server = new ParentServer(0, "Sam", ZoneId.of("UTC"));
        TestSupport.pair(server);
        // The cached policy is cleared; the refresh time is not reset in this class.
        UsageGuard.policy = null;
    }

    @After
    public void stop() {
        // Every test here calls run(), which sets controller, so it is never null at this point.
        controller.destroy();
        server.stop();
    }

    /** Queues the command at the parent's side, starts the agent and waits for the command's result. */
    String run(JSONObject command) throws Exception {
        int id = TestSupport.parent(server, "POST", "/parent/commands", command).getJSONArray("commands").getJSONObject(0).getInt("id");
        controller = Robolectric.buildService(AgentService.class).create();
        return TestSupport.stateWhen(server, "the result of " + command,
                state -> state.getJSONArray("devices").getJSONObject(0).getJSONObject("results").has(String.valueOf(id)))
                .getJSONArray("devices").getJSONObject(0).getJSONObject("results").getString(String.valueOf(id));
    }

    @Test
    public void ringCountsDownPlaysTheAlarmAndStops() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Registers the default alarm sound as a playable 1000 ms clip, which lets the player
        // start; the no-sound test below skips this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Volume 1 is the starting level, so the checks can tell the raise to maximum from the
        // restore afterwards.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        assertEquals("ringing", run(new JSONObject().put("type", "ring")));
        // Notification id 900 carries the countdown with its Stop option.
        TestSupport.waitFor("the countdown", () -> shadowOf(notifications).getNotification(900) != null);
        assertEquals("It will ring in 5 seconds. Tap Stop to cancel.",
                shadowOf(notifications).getNotification(900).extras.getString("android.text"));
        Intent ringScreen = null;
        // Drains every started activity and keeps the one for RingActivity, whatever else was
        // started.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(RingActivity.class.getName())) ringScreen = started;
        }
        assertNotNull("RingActivity was opened", ringScreen);
        TestSupport.waitFor("the alarm", () -> RingController.player != null);
        assertTrue(RingController.player.isPlaying());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Opens RingActivity from the intent the service used; Stop must release the player, set
        // the alarm volume back to 1 and cancel notification 900.
        RingActivity activity = Robolectric.buildActivity(RingActivity.class, ringScreen).setup().get();
        Screens.click(activity, "Stop");
        assertNull(RingController.player);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNull(shadowOf(notifications).getNotification(900));
    }

    @Test
    public void ringWithNoPlayableSoundPutsTheVolumeBack() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        assertEquals("ringing", run(new JSONObject().put("type", "ring")));
        TestSupport.waitFor("the ring to end", () -> RingController.ringStage == -1);
        assertNull(RingController.player);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void locateSendsTheFixBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Sends a location every 50 ms for up to 200 rounds, about ten seconds, so one arrives
        // whenever the agent starts listening; the interrupt after the result ends the thread.
        Thread simulate = new Thread(() -> {
            for (int i = 0; i < 200 && !Thread.currentThread().isInterrupted(); i++) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(52.52);
                fix.setLongitude(13.405);
                fix.setAccuracy(12f);
                fix.setTime(System.currentTimeMillis());
                // Both the wall-clock time and the elapsed-realtime time are set to now.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(manager).simulateLocation(fix);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        });
        simulate.start();
        JSONObject result = new JSONObject(run(new JSONObject().put("type", "locate")));
        simulate.interrupt();
        assertEquals(52.52, result.getDouble("lat"), 1e-9);
        assertEquals(13.405, result.getDouble("lng"), 1e-9);
        assertEquals(12.0, result.getDouble("accuracy"), 1e-6);
    }

    @Test
    public void updateStreamsTheApkIntoASessionAndAsksToConfirm() throws Exception {
        // 200,000 bytes from a fixed seed give the same data on every run.
        byte[] apk = new byte[200_000];
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port on the loopback address; the URL below reads the
        // chosen port back.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/agent.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        files.start();
        // Clears bytes left in the shared buffer by any earlier use.
        CapturingSession.written.reset();
        try {
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/agent.apk";
            assertEquals("installing", run(new JSONObject().put("type", "update").put("url", url)));
        } finally {
            // The file server is stopped even if the command fails or times out.
            files.stop(0);
        }
        // The session must have received exactly the bytes served, in order.
        assertArrayEquals(apk, CapturingSession.written.toByteArray());
        List<PackageInstaller.SessionInfo> sessions = context.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(context.getPackageName(), sessions.get(0).getAppPackageName());

        // Replays the installer's callback as a start command with action install_status, status
        // pending user action, and the confirm intent the service must open.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        controller.withIntent(new Intent(context, AgentService.class).setAction("install_status")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)).startCommand(0, 2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // The service starts the confirm screen itself, and starting an activity from outside an
        // activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
