/*
 * Two static helpers that let a RingActivity appear above the lock screen and switch the display
 * on.
 */
package app.agent.util;

import com.minevel.agent.RingActivity;

// RingActivity를 잠금 화면 위에 띄우고 화면을 켜는 도우미.

public abstract class ActivityFlags {
    public static void showOverLockScreen(RingActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(RingActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
