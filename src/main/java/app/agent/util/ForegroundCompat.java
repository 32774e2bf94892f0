/*
 * Wraps two platform calls. One promotes AgentService to a foreground service with notification id
 * 1 and the special-use type. The other reads the usage-stats app-op mode for a uid and package
 * without throwing.
 */
package app.agent.util;

import android.app.AppOpsManager;
import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.minevel.agent.AgentService;

public abstract class ForegroundCompat {
    public static void startForegroundCompat(AgentService service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static int checkUsageStatsOp(AppOpsManager appOpsManager, int uid, String packageName) {
        return appOpsManager.unsafeCheckOpNoThrow("android:get_usage_stats", uid, packageName);
    }
}
