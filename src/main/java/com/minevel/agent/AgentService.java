package com.minevel.agent;

import app.agent.util.AgentTask;
import app.agent.util.EntryValueComparator;
import app.agent.util.ForegroundCompat;
import app.agent.util.PackageChangeReceiver;
import app.agent.util.PolicySnapshot;
import app.agent.util.ServiceTask;
import app.agent.util.ShieldClient;
import app.agent.util.UsageGuard;
import app.agent.util.UsageSummary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent's foreground service. A tick (ServiceTask 0) on its worker thread syncs with the
 * parent's server when the policy's interval has passed, blocks the app in front when the policy
 * says so and warns when little screen time is left. A sync uploads usage and the stored events,
 * saves the policy it gets back and runs the parent's commands.
 */
public final class AgentService extends Service {
    public static final int defaultFlags = 0;
    public ShieldClient prefs;
    public Handler workerHandler;
    public HandlerThread workerThread;
    public PackageChangeReceiver packageReceiver;
    // When the last sync began; the tick waits the policy's interval from here.
    public volatile long syncStartedAt;

    @Override public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override public final void onCreate() {
        super.onCreate();
        prefs = new ShieldClient(this);
        UsageGuard.loadPolicy(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("agent", "Protection", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "agent")
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Protection is on")
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startForegroundCompat(this, notification);
        } else {
            startForeground(1, notification);
        }
        workerThread = new HandlerThread("agent-worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        packageReceiver = new PackageChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
        workerHandler.post(new ServiceTask(this, 0));
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("sync_now", false)) {
            workerHandler.post(new AgentTask(this));
        }
        return START_STICKY;
    }

    @Override public final void onDestroy() {
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
        unregisterReceiver(packageReceiver);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public final void sync() {
        syncStartedAt = System.currentTimeMillis();
        SharedPreferences sp = (SharedPreferences) prefs.prefs;
        JSONArray events;
        synchronized (prefs) {
            try {
                events = new JSONArray(sp.getString("events", "[]"));
            } catch (JSONException e) {
                events = new JSONArray();
            }
            sp.edit().remove("events").apply();
        }
        JSONArray commands;
        try {
            UsageGuard.INSTANCE.refreshUsage(this, 0L);
            UsageSummary usage = UsageGuard.usage;
            ArrayList<Map.Entry> byUse = new ArrayList<>(usage.perApp.entrySet());
            byUse.sort(new EntryValueComparator());
            JSONArray apps = new JSONArray();
            for (Map.Entry entry : byUse) {
                apps.put(new JSONObject().put("package", entry.getKey()).put("minutes", entry.getValue()));
            }
            JSONObject body = new JSONObject()
                    .put("usage", new JSONObject().put("total_minutes", usage.totalMinutes).put("apps", apps))
                    .put("events", events);
            ShieldClient client = new ShieldClient(prefs);
            JSONObject reply = client.request(client.buildUrl("/sync"), "POST", body, true);
            JSONObject policy = reply.optJSONObject("policy");
            if (policy != null) {
                UsageGuard.savePolicy(this, policy.toString());
            }
            sp.edit().putLong("last_sync", System.currentTimeMillis()).apply();
            commands = reply.optJSONArray("commands");
        } catch (Throwable t) {
            // Not delivered: the events go back and the tick tries again later.
            prefs.addEvents(events);
            Log.w("MineVelAgent", "sync failed", t);
            return;
        }
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command != null) {
                runCommand(command);
            }
        }
        PolicySnapshot snapshot = UsageGuard.policy;
        if (snapshot != null && snapshot.rescanApps) {
            try {
                uploadAppList();
            } catch (Throwable t) {
                Log.w("MineVelAgent", "app list upload failed", t);
            }
        }
    }

    public final void runCommand(JSONObject command) {
        String result;
        try {
            switch (command.optString("type")) {
                default:
                    result = "unknown command";
            }
        } catch (Throwable t) {
            result = String.valueOf(t.getMessage());
        }
        try {
            new ShieldClient(prefs).markCommandDone(command.getInt("id"), result);
        } catch (Throwable t) {
            Log.w("MineVelAgent", "command result not sent", t);
        }
    }

    public final void uploadAppList() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HashSet<String> seen = new HashSet<>();
        JSONArray apps = new JSONArray();
        for (ResolveInfo info : getPackageManager().queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            if (seen.add(pkg)) {
                apps.put(new JSONObject().put("package", pkg).put("name", UsageGuard.appLabel(this, pkg))
                        .put("category", UsageGuard.appCategory(this, pkg)));
            }
        }
        ShieldClient client = new ShieldClient(prefs);
        client.request(client.buildUrl("/apps"), "POST", new JSONObject().put("apps", apps), true);
    }

    /** One notification a day once 1 to 5 minutes of screen time are left. */
    public static void checkScreenTimeWarnings(AgentService service) {
        PolicySnapshot policy = UsageGuard.policy;
        Integer left = UsageGuard.INSTANCE.remainingMinutes(service);
        if (policy == null || left == null || left < 1 || left > 5) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && service.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            return;
        }
        String today = PolicySnapshot.localToday(policy).toString();
        SharedPreferences sp = (SharedPreferences) service.prefs.prefs;
        if (today.equals(sp.getString("warned_day", null))) {
            return;
        }
        sp.edit().putString("warned_day", today).apply();
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("time_left", "Time left", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(2, new Notification.Builder(service, "time_left")
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(left + " minute" + (left == 1 ? "" : "s") + " of screen time left today.")
                .setAutoCancel(true)
                .build());
    }
}
