/*
 * Runs a ring-the-phone sequence from static state shared with RingTask. A task sets ringStage to
 * 5, and advanceRing posts a RingTask each second that lowers it. At 0 the alarm stream is raised
 * to maximum and a looping alarm sound plays until a RingTask posted 30 seconds later stops it.
 * stopRinging sets ringStage to -1, clears every pending handler callback, releases the player,
 * restores the saved volume and removes the notification, so it can be called at any stage. All
 * handler work runs on the main looper.
 */
package app.agent.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.minevel.agent.R;
import com.minevel.agent.RingActivity;
import com.minevel.agent.StopRingReceiver;

// ─────────────────────────────────────────────────────────────────────────────
// 부모 요청으로 기기를 울리는 알람.
// 5초 카운트다운 알림 → 알람 볼륨을 최대로 올려 알람 소리를 반복 재생 →
// 30초 뒤 자동 중지. 알림의 Stop 으로 언제든 중지할 수 있다.
// ─────────────────────────────────────────────────────────────────────────────
public abstract class RingController {
    /**
     * notify and cancel use the same ID, so each new notification replaces the previous one and
     * stopRinging removes it.
     */
    static final int RING_NOTIF_ID = 900;
    static final String CHANNEL_ID = "ring";
    static final long RING_DURATION_MS = 30_000L;
    static final long COUNTDOWN_STEP_MS = 1000L;

    /**
     * Non-null only while the sound is playing; stopRinging releases it and sets it back to null.
     */
    public static MediaPlayer player;

    /**
     * Alarm volume saved before it is raised; -1 means there is nothing to restore.
     */
    public static int previousVolume = -1;

    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Countdown state: -1 is stopped, 1 to 5 is counting down and 0 is ringing. With a one-second
     * step, stage 5 reaches 0 after five posts, about five seconds.
     */
    public static volatile int ringStage = -1;

    // 알람 알림 표시 — ringing 이면 중지 안내, 아니면 카운트다운 안내.
    public static void showRingNotification(Context ctx, boolean ringing) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Creating a channel that already exists has no effect, so this can run on every call.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ring from parent",
                NotificationManager.IMPORTANCE_HIGH));
        // Android 13+ 에서 알림 권한이 없으면 채널만 만들고 끝낸다.
        if (Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            return;
        }
        // One PendingIntent serves as both the Stop action and the delete intent, so dismissing
        // the notification also sends the broadcast to StopRingReceiver.
        PendingIntent stopIntent = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, StopRingReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent openIntent = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, RingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        nm.notify(RING_NOTIF_ID, new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle("\u26a0\ufe0f Your parent is ringing this phone")
                .setContentText(ringing ? "Tap Stop to silence it." : "It will ring in 5 seconds. Tap Stop to cancel.")
                .setCategory("alarm")
                .setOngoing(true)
                .setContentIntent(openIntent)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Stop", stopIntent).build())
                .setDeleteIntent(stopIntent)
                .build());
    }

    // 알람 중지 — 예약된 단계 취소, 재생 중지, 볼륨 복원, 알림 제거.
    public static void stopRinging(Context ctx) {
        ringStage = -1;
        // Passing null removes every pending RingTask, including the 30-second auto stop, so no
        // queued step can restart the sound.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ignored) {
            }
            player.release();
        }
        player = null;
        // 재생 전에 저장해 둔 알람 볼륨 복원.
        if (previousVolume >= 0) {
            try {
                AudioManager am = ctx.getSystemService(AudioManager.class);
                am.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
            } catch (Throwable ignored) {
            }
            previousVolume = -1;
        }
        ctx.getSystemService(NotificationManager.class).cancel(RING_NOTIF_ID);
    }

    // 단계형 카운트다운: ringStage > 0 이면 1초 뒤 다시 진행, 0 이면 알람 재생, 음수면 중지 상태.
    public static void advanceRing(Context ctx) {
        int s = ringStage;
        if (s < 0) return;
        if (s == 0) {
            // 실제 알람 단계 — 알람 볼륨을 최대로 올려 재생하고 30초 뒤 자동 중지.
            MediaPlayer mp = null;
            try {
                AudioManager am = ctx.getSystemService(AudioManager.class);
                // Read before raising the volume so stopRinging can put the previous level back.
                previousVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // Falls back to the default ringtone when no default alarm sound is set.
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                mp.setDataSource(ctx, uri);
                mp.setLooping(true);
                mp.prepare();
                mp.start();
                player = mp;
            } catch (Throwable t) {
                // With no playable sound the ring ends: the player is released and stopRinging
                // restores the volume and removes the notification.
                if (mp != null) mp.release();
                stopRinging(ctx);
                return;
            }
            showRingNotification(ctx, true);
            // Action 2 makes RingTask call stopRinging once 30 seconds have passed.
            handler.postDelayed(new RingTask(ctx, 2), RING_DURATION_MS);
            return;
        }
        // Stages above 0 schedule the next step one second later.
        handler.postDelayed(new RingTask(ctx, 1), COUNTDOWN_STEP_MS);
    }
}
