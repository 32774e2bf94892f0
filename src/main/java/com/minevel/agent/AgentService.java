package com.minevel.agent;

import app.agent.util.AgentTask;
import app.agent.util.EntryValueComparator;
import app.agent.util.ForegroundCompat;
import app.agent.util.IntentCompat;
import app.agent.util.LocationConsumer;
import app.agent.util.LocationHelper;
import app.agent.util.LocationUpdateListener;
import app.agent.util.PackageChangeReceiver;
import app.agent.util.PolicySnapshot;
import app.agent.util.RingController;
import app.agent.util.RingTask;
import app.agent.util.ServiceTask;
import app.agent.util.ShieldClient;
import app.agent.util.UsageGuard;
import app.agent.util.UsageSummary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Ref;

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
    public ShieldClient prefs;
    public Handler workerHandler;
    public HandlerThread workerThread;
    public PackageChangeReceiver packageReceiver;
    public final ExecutorService locationExecutor = Executors.newSingleThreadExecutor();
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
        if (intent != null && "install_status".equals(intent.getAction())) {
            // The installer asks the user to confirm an update through the intent it hands back.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = Build.VERSION.SDK_INT >= 33 ? (Intent) IntentCompat.getExtraIntent(intent) : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } else if (intent != null && intent.getBooleanExtra("sync_now", false)) {
            workerHandler.post(new AgentTask(this));
        }
        return START_STICKY;
    }

    @Override public final void onDestroy() {
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
        unregisterReceiver(packageReceiver);
        locationExecutor.shutdownNow();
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
                case "ring":
                    RingController.handler.post(new RingTask(this, 0));
                    result = "ringing";
                    break;
                case "locate":
                    result = locate();
                    break;
                case "update":
                    installUpdate(command.getString("url"));
                    result = "installing";
                    break;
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

    /** One fix, GPS when it is on, else the network, as {"lat", "lng", "accuracy"} text. */
    public final String locate() throws InterruptedException, JSONException {
        if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0
                && checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return "No location permission";
        }
        LocationManager manager = getSystemService(LocationManager.class);
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Ref.ObjectRef found = new Ref.ObjectRef();
        CountDownLatch latch = new CountDownLatch(1);
        if (Build.VERSION.SDK_INT >= 30) {
            LocationHelper.requestLocation(manager, provider, locationExecutor, new LocationConsumer(found, latch));
            latch.await(30, TimeUnit.SECONDS);
        } else {
            LocationUpdateListener listener = new LocationUpdateListener(found, latch);
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            latch.await(30, TimeUnit.SECONDS);
            manager.removeUpdates(listener);
        }
        Location location = (Location) found.element;
        if (location == null) {
            return "Location unavailable";
        }
        return new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude())
                .put("accuracy", location.getAccuracy()).toString();
    }

    /** Streams the APK at url into an install session limited to this app's own package. */
    public final void installUpdate(String url) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        PackageInstaller.Session session = installer.openSession(installer.createSession(params));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = session.openWrite("update.apk", 0, -1)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            } finally {
                connection.disconnect();
            }
            Intent status = new Intent(this, AgentService.class).setAction("install_status");
            // Mutable, so the installer can add its status and the confirmation intent.
            session.commit(PendingIntent.getService(this, 0, status, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (IOException | RuntimeException e) {
            session.abandon();
            throw e;
        } finally {
            session.close();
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
