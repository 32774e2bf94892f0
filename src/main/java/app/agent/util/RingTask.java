/*
 * A Runnable that RingController posts to its main-thread handler to drive the ring sequence; the
 * action picks the step: 0 restarts with a five-step countdown and opens RingActivity, 1 takes one
 * countdown step, and any other value stops ringing.
 */
package app.agent.util;

import android.content.Context;
import android.content.Intent;

import com.minevel.agent.RingActivity;

// 알람 진행 단계를 처리하는 Runnable.
// action == 0 : 진행 중인 알람을 멈추고 5단계 카운트다운 시작 + RingActivity 띄우기
// action == 1 : 카운트다운 1초 전진
// 그 외       : 자동 중지

public final class RingTask implements Runnable {
    public final int action;
    public final Context context;

    public RingTask(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0: {
                Context p = this.context.getApplicationContext();
                RingController.stopRinging(p);
                // 5단계 카운트다운 시작
                RingController.ringStage = 5;
                RingController.showRingNotification(p, false);
                try {
                    // Any failure to open RingActivity is ignored, so advanceRing below still runs
                    // and the countdown proceeds.
                    p.startActivity(new Intent(p, RingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } catch (Throwable ignored) {
                }
                RingController.advanceRing(p);
                return;
            }
            case 1: {
                Context p = this.context;
                // The guard keeps the stopped state (-1) from being decremented; at 1 this step
                // makes the stage 0, and advanceRing then starts the sound.
                if (RingController.ringStage > 0) {
                    RingController.ringStage--;
                    RingController.advanceRing(p);
                }
                return;
            }
            default:
                RingController.stopRinging(this.context);
        }
    }
}
