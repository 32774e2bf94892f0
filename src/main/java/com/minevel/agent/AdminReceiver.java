package com.minevel.agent;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin for this app, so it can't be uninstalled while active; the parent's disconnect
 * removes it.
 */
public final class AdminReceiver extends DeviceAdminReceiver {
}
