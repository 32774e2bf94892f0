/*
 * Decides whether the app in front should be blocked right now, and tracks today's screen time to
 * make that decision. savePolicy stores the policy JSON in device-protected preferences, and
 * loadPolicy reads it once into the shared static policy. refreshUsage rebuilds the shared usage
 * summary from UsageStatsManager events, counting from local midnight and at most once per
 * interval. evaluate combines the policy, the usage, the exemption set and the app category into a
 * Verdict, or returns null when nothing applies. The exemption set is cached in launcherPackages
 * and rebuilt lazily after PackageChangeReceiver clears it.
 */
package app.agent.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telecom.TelecomManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Result;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class UsageGuard {
    /**
     * Single instance used to reach the synchronized instance methods. isExempt and refreshUsage
     * both lock on it, and PackageChangeReceiver locks on it to clear the exemption cache.
     */
    public static final UsageGuard INSTANCE = new UsageGuard();

    /**
     * Current parsed policy, or null when none has been saved or the stored JSON fails to parse.
     * evaluate and remainingMinutes return null while it is null.
     */
    public static volatile PolicySnapshot policy;

    /**
     * Latest summary from computeUsage. It starts empty so readers never see null, and
     * computeUsage returns it unchanged when events cannot be read.
     */
    public static volatile UsageSummary usage = new UsageSummary(0, MapsKt.emptyMap());
    /**
     * Wall-clock time of the last completed recompute, used by refreshUsage for throttling. It
     * starts at zero, so the first call always recomputes.
     */
    public static volatile long lastRefreshMillis;

    /**
     * Cached result of exemptPackages, guarded by the UsageGuard monitor. Null means it must be
     * rebuilt on the next isExempt call.
     */
    public static LinkedHashSet launcherPackages;

    /**
     * Today's counted milliseconds across apps that are neither exempt nor always allowed, as
     * written by the last computeUsage.
     */
    public static volatile long totalUsageMillis;

    /**
     * Maps the installed app's ApplicationInfo.category to the names that policy.blockedCategories
     * holds. An app that is not installed, or whose category has no named case here (3, 6 or any
     * other value), gives null and so is never category-blocked.
     */
    public static String appCategory(Context context, String str) {
        Object result;
        ApplicationInfo appInfo;
        try {
            result = context.getPackageManager().getApplicationInfo(str, 0);
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        // A failed lookup, such as for a package that is not installed, becomes null instead of
        // propagating.
        appInfo = (ApplicationInfo) (result instanceof Result.Failure ? null : result);
        if (appInfo == null) {
            return null;
        }
        switch (appInfo.category) {
            case 0:
                return "game";
            case 1:
                return "audio";
            case 2:
                return "video";
            case 3:
            case 6:
            default:
                return null;
            case 4:
                return "social";
            case 5:
                return "news";
            case 7:
                return "productivity";
        }
    }

    /**
     * Returns the user-visible app name. When the lookup throws it falls back to the package name
     * itself, so the result is never null.
     */
    public static String appLabel(ContextWrapper contextWrapper, String pkg) {
        Object result;
        Intrinsics.checkNotNullParameter(contextWrapper, "ctx");
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        try {
            PackageManager packageManager = contextWrapper.getPackageManager();
            result = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA)).toString();
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }

        if (result instanceof Result.Failure) {
          result = pkg;
        }

        return (String) result;
    }

    /**
     * Builds the set of packages that evaluate never blocks: this app, a fixed list of core
     * system, phone, permission and settings packages, every activity that answers the home
     * intent, the current default dialer and the default input method. The set keeps insertion
     * order and stores a package only once even when several sources name it.
     */
    public static LinkedHashSet exemptPackages(Context context) {
        Object result;
        PackageManager packageManager = context.getPackageManager();
        String[] strArr = {context.getPackageName(), "android", "com.android.systemui", "com.android.emergency", "com.google.android.dialer", "com.android.phone", "com.android.server.telecom", "com.google.android.permissioncontroller", "com.android.permissioncontroller", "com.android.settings", "com.samsung.android.settings", "com.android.settings.intelligence"};
        LinkedHashSet linkedHashSet = new LinkedHashSet(AgentUtilsKt.mapCapacity(12));
        for (int i = 0; i < 12; i++) {
            linkedHashSet.add(strArr[i]);
        }
        // Every installed launcher is exempt, not only the default one, so switching home screens
        // is never blocked.
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"), 0);
        Intrinsics.checkNotNullExpressionValue(queryIntentActivities, "queryIntentActivities(...)");

        for (ResolveInfo resolveInfo : queryIntentActivities) {
            linkedHashSet.add(resolveInfo.activityInfo.packageName);
        }
        // The telecom lookup can throw or return null; in either case the dialer is simply left
        // out.
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(TelecomManager.class);
            result = telecomManager != null ? telecomManager.getDefaultDialerPackage() : null;
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        String dialerPackage = (String) (!(result instanceof Result.Failure) ? result : null);
        if (dialerPackage != null) {
            linkedHashSet.add(dialerPackage);
        }

        String inputMethod = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        // The setting is null when no default keyboard is set, and then nothing is added.
        if (inputMethod != null) {
            linkedHashSet.add(StringsKt.substringBefore(inputMethod, '/', inputMethod));
        }
        return linkedHashSet;
    }

    /**
     * Walks the usage events between startMillis and endMillis, keeping one foreground session
     * open at a time. A resume of a new package closes the open session and opens another. A pause
     * or stop of the open activity closes it, and screen off or keyguard closes it and marks the
     * screen non-interactive. Closed sessions are handed to recordElapsed with the map. The result
     * holds per-app minutes for every app with positive time, but its total counts only apps that
     * are neither exempt nor always allowed.
     */
    public static UsageSummary computeUsage(Context context, long startMillis, long endMillis, PolicySnapshot policy) {
        ArrayList<EventRecord> arrayListQueryEvents = queryEvents(context, startMillis, endMillis);
        // Without usage access or the service, the previous summary is kept, so limits keep using
        // the last known numbers.
        if (arrayListQueryEvents == null) {
            return usage;
        }
        HashMap<String, Long> map = new HashMap<>();
        Ref.ObjectRef currentPackage = new Ref.ObjectRef();
        Ref.ObjectRef currentClass = new Ref.ObjectRef();
        Ref.LongRef sessionStart = new Ref.LongRef();
        // Sessions are measured from this value; it starts at the window start and moves to each
        // new resume's timestamp.
        sessionStart.element = startMillis;
        // Assumed interactive at the window start. It matters only for the final open session,
        // because it decides whether time up to endMillis is credited.
        boolean screenInteractive = true;
        // Event types: 1 resumed, 2/23 paused/stopped, 15 screen on, 16 screen off, 17 keyguard shown
        for (EventRecord eventRecord : arrayListQueryEvents) {
            int i = eventRecord.type;
            String className = eventRecord.className;
            String packageName = eventRecord.packageName;
            if (i != 1) {
                if (i != 2 && i != 23) {
                    if (i == 15) {
                        screenInteractive = true;
                    } else if (i != 16 && i != 17) {
                        continue;
                    } else {
                        AgentUtilsKt.recordElapsed(currentPackage, currentClass, map, sessionStart, eventRecord.timestamp);
                        screenInteractive = false;
                        continue;
                    }
                } else {
                    // Only a pause or stop of the open session ends it. Such events from another
                    // package, or from another activity of the same package, are ignored, while a
                    // missing class name on either side counts as a match.
                    if (Intrinsics.areEqual(currentPackage.element, packageName) && (className == null || currentClass.element == null || Intrinsics.areEqual(className, currentClass.element))) {
                        AgentUtilsKt.recordElapsed(currentPackage, currentClass, map, sessionStart, eventRecord.timestamp);
                    }
                    continue;
                }
            } else if (Intrinsics.areEqual(currentPackage.element, packageName)) {
                // Switching activities inside the same package keeps one session running without
                // resetting its start.
                currentClass.element = className;
            } else {
                AgentUtilsKt.recordElapsed(currentPackage, currentClass, map, sessionStart, eventRecord.timestamp);
                currentPackage.element = packageName;
                currentClass.element = className;
                sessionStart.element = eventRecord.timestamp;
            }
            // Any resume also means the screen is in use again.
            screenInteractive = true;
        }
        // When the last event was screen off or keyguard, the session was already closed at that
        // moment, so nothing is added up to endMillis.
        if (currentPackage.element != null && screenInteractive) {
            AgentUtilsKt.recordElapsed(currentPackage, currentClass, map, sessionStart, endMillis);
        }
        // Zero-time entries are dropped only from the per-app table; the total below still
        // iterates the unfiltered map.
        LinkedHashMap<String, Long> linkedHashMap = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            if (((Number) entry.getValue()).longValue() > 0) {
                linkedHashMap.put(entry.getKey(), entry.getValue());
            }
        }
        Map minutesByApp = new LinkedHashMap(AgentUtilsKt.mapCapacity(linkedHashMap.size()));
        Iterator it = linkedHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry2 = (Map.Entry) it.next();
            // Per-app minutes are truncated, so 119,999 ms becomes 1.
            minutesByApp.put(entry2.getKey(), Integer.valueOf((int) (((Number) entry2.getValue()).longValue() / 60000)));
        }
        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
        for (Map.Entry<String, Long> entry3 : map.entrySet()) {
            String str = entry3.getKey();
            if (!INSTANCE.isExempt(context, str)) {
                // A null policy means there are no always-allowed apps, so only the exemption set
                // is subtracted.
                Set alwaysAllowed = policy != null ? policy.alwaysAllowedApps : null;
                if (alwaysAllowed == null) {
                    alwaysAllowed = SetsKt.emptySet();
                }
                if (!alwaysAllowed.contains(str)) {
                    linkedHashMap2.put(entry3.getKey(), entry3.getValue());
                }
            }
        }
        Collection collectionValues = linkedHashMap2.values();
        Intrinsics.checkNotNullParameter(collectionValues, "<this>");
        Iterator it2 = collectionValues.iterator();
        long totalMillis = 0;
        while (it2.hasNext()) {
            totalMillis += ((Number) it2.next()).longValue();
        }
        // The total is summed in milliseconds before it is truncated. Three apps at 40 s each
        // therefore give 2 minutes, while each shows 0 in the per-app table.
        totalUsageMillis = totalMillis;
        return new UsageSummary((int) (totalUsageMillis / 60000), minutesByApp);
    }

    /**
     * Reports the package whose activity was most recently resumed within the last six hours and
     * not paused since. Returns null when nothing qualifies or the events cannot be read.
     */
    public static String currentForegroundPackage(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        long jCurrentTimeMillis = System.currentTimeMillis();
        // 21,600,000 ms is six hours.
        ArrayList<EventRecord> arrayListQueryEvents = queryEvents(ctx, jCurrentTimeMillis - 21600000, jCurrentTimeMillis);
        if (arrayListQueryEvents == null) {
            return null;
        }
        String str = null;
        String foregroundClass = null;
        for (EventRecord eventRecord : arrayListQueryEvents) {
            int i = eventRecord.type;
            String className = eventRecord.className;
            String packageName = eventRecord.packageName;
            if (i != 1) {
                // The foreground activity was paused, so nothing is known to be in front
                if (i == 2 && Intrinsics.areEqual(str, packageName) && (className == null || foregroundClass == null || Intrinsics.areEqual(className, foregroundClass))) {
                    str = null;
                    foregroundClass = null;
                }
            } else {
                // A resume replaces whatever was recorded as in front before it.
                str = packageName;
                foregroundClass = className;
            }
        }
        return str;
    }

    /**
     * Reads the stored policy only while none is loaded, so a policy already set by savePolicy is
     * never replaced by the stored copy. Device-protected storage lets the read work before the
     * first unlock after boot.
     */
    public static void loadPolicy(ContextWrapper contextWrapper) {
        if (policy == null) {
            PolicySnapshot policySnapshot = null;
            String string = contextWrapper.createDeviceProtectedStorageContext().getSharedPreferences("minevel", 0).getString("policy", null);
            if (string != null) {
                Object result;
                try {
                    result = new PolicySnapshot(new JSONObject(string));
                } catch (Throwable th) {
                    result = new Result.Failure(th);
                }
                // Unparsable JSON leaves policy null rather than throwing.
                if (!(result instanceof Result.Failure)) {
                    policySnapshot = (PolicySnapshot) result;
                }
            }
            policy = policySnapshot;
        }
    }

    /**
     * Copies every event from UsageStatsManager into EventRecord objects, reusing one Event buffer
     * while reading. Null means the service is missing or usage access is denied.
     */
    public static ArrayList<EventRecord> queryEvents(Context context, long startMillis, long endMillis) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(UsageStatsManager.class);
        if (usageStatsManager == null) {
            return null;
        }
        UsageEvents events;
        try {
            events = usageStatsManager.queryEvents(startMillis, endMillis);
        } catch (SecurityException unused) {
            return null;
        }
        ArrayList<EventRecord> arrayList = new ArrayList<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int eventType = event.getEventType();
            String packageName = event.getPackageName();
            Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
            arrayList.add(new EventRecord(eventType, packageName, event.getClassName(), event.getTimeStamp()));
        }
        return arrayList;
    }

    /**
     * Persists the raw JSON first and parses it afterwards. When parsing fails, the stored text is
     * kept but policy becomes null.
     */
    public static void savePolicy(Context ctx, String json) {
        Object result;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        ctx.createDeviceProtectedStorageContext().getSharedPreferences("minevel", 0).edit().putString("policy", json).apply();
        try {
            result = new PolicySnapshot(new JSONObject(json));
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        policy = (PolicySnapshot) (!(result instanceof Result.Failure) ? result : null);
    }

    /**
     * Runs the checks in a fixed order and returns the first that matches. Exempt or
     * always-allowed apps pass. Then come a device pause, an active downtime window unless an
     * override is running, and the blocked app list. After that come blocked categories unless the
     * app is category-exempt, then the daily limit, then the app's own limit. Null means no policy
     * is loaded or nothing blocks the app.
     */
    public final Verdict evaluate(Context ctx, String app) {
        Downtime activeDowntime;
        BlockKind mode = BlockKind.APP;
        PolicySnapshot policy = UsageGuard.policy;
        if (policy == null) {
            return null;
        }
        // Usage is refreshed at most every 15 s, so limits can lag real use by that much.
        refreshUsage(ctx, 15000L);
        UsageSummary currentUsage = usage;
        boolean exempt = isExempt(ctx, app);
        String category = appCategory(ctx, app);
        Instant now = Instant.now();
        Intrinsics.checkNotNullParameter(currentUsage, "usage");
        Intrinsics.checkNotNullParameter(now, "now");

        if (!exempt && !policy.alwaysAllowedApps.contains(app)) {
            Instant instant = policy.pausedUntil;
            // The pause ends at pausedUntil; at exactly that instant the device is free again.
            if (instant != null && now.isBefore(instant)) {
                return new Verdict(BlockKind.PAUSED, "Your parent paused this device", null);
            }
            Instant downtimeOverride = policy.downtimeOverrideUntil;
            // An override that has not yet ended skips every downtime window.
            if (downtimeOverride == null || !now.isBefore(downtimeOverride)) {
                ZonedDateTime zonedDateTimeAtZone = now.atZone(policy.zone);
                activeDowntime = null;
                for (Downtime downtime : policy.downtimes) {
                    Intrinsics.checkNotNull(zonedDateTimeAtZone);
                    String str = downtime.days;
                    // Zero-padded HH:mm strings let the window bounds be compared as text, so
                    // downtime.start and end must use the same format. Locale.ROOT keeps the
                    // digits ASCII whatever the device language.
                    String str2 = String.format(Locale.ROOT, "%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(zonedDateTimeAtZone.getHour()), Integer.valueOf(zonedDateTimeAtZone.getMinute())}, 2));
                    // Days are numbered from Monday = 0; string2 is the previous day, for windows that run past midnight
                    String string = String.valueOf(zonedDateTimeAtZone.getDayOfWeek().getValue() - 1);
                    // For Monday getValue is 1, giving "0" for today and (1 + 5) % 7 = 6, Sunday,
                    // as the previous day.
                    String string2 = String.valueOf((zonedDateTimeAtZone.getDayOfWeek().getValue() + 5) % 7);
                    String str3 = downtime.start;
                    String str4 = downtime.end;
                    // When start <= end the window lies within one day: at 10:30 a 09:00 to 17:00
                    // window matches if today is in days. Otherwise it crosses midnight. With
                    // 21:00 to 07:00, 22:15 matches on a listed day, and 06:30 matches when the
                    // previous day is listed. The end time itself is outside the window.
                    if (str3.compareTo(str4) <= 0 ? StringsKt.contains((CharSequence) str, (CharSequence) string, false) && str2.compareTo(str3) >= 0 && str2.compareTo(str4) < 0 : (StringsKt.contains((CharSequence) str, (CharSequence) string, false) && str2.compareTo(str3) >= 0) || (StringsKt.contains((CharSequence) str, (CharSequence) string2, false) && str2.compareTo(str4) < 0)) {
                        activeDowntime = downtime;
                    }
                    // The first matching window wins, in the order of policy.downtimes.
                    if (activeDowntime != null) {
                        break;
                    }
                }
            } else {
                activeDowntime = null;
            }
            if (activeDowntime != null) {
                return new Verdict(BlockKind.DOWNTIME, activeDowntime.name + " until " + activeDowntime.end, null);
            }
            // Per-app verdicts carry the package as appKey; device-wide ones leave it null.
            if (policy.blockedApps.contains(app)) {
                return new Verdict(mode, "This app is blocked", app);
            }
            if (category != null && policy.blockedCategories.contains(category) && !policy.unblockedApps.contains(app)) {
                return new Verdict(mode, "Apps like this are blocked", app);
            }
            ZonedDateTime zonedDateTimeAtZone2 = now.atZone(policy.zone);
            Intrinsics.checkNotNullExpressionValue(zonedDateTimeAtZone2, "atZone(...)");

          // getValue is 6 or 7 on Saturday and Sunday, which pick the weekend limit. A null limit
          // means there is no daily cap.
          Number remaining = zonedDateTimeAtZone2.getDayOfWeek().getValue() >= 6 ? policy.weekendLimit : policy.weekdayLimit;
          if (remaining != null) {
              // Remaining = limit + bonus - used - deducted, so 120 + 15 - 100 - 10 gives 25.
              remaining = remaining.intValue() + policy.bonusMinutes - currentUsage.totalMinutes - policy.usedOtherDevices;
          } else {
              remaining = null;
          }
          // Zero or below blocks, so use exactly equal to the allowance already blocks.
          if (remaining != null && remaining.intValue() <= 0) {
              return new Verdict(BlockKind.TIME, "Screen time is up for today", null);
          }
            // Per-app limits apply only to apps listed in appLimits, and an app with no recorded
            // minutes counts as 0 used.
            Number number = (Integer) policy.appLimits.get(app);
            if (number != null) {
                int limitMinutes = number.intValue();
                Object usedMinutes = currentUsage.perApp.get(app);
                int usedValue = usedMinutes != null ? ((Integer) usedMinutes).intValue() : 0;
                Object bonusMinutes = policy.appBonus.get(app);
                if (bonusMinutes == null) {
                    bonusMinutes = 0;
                }
                // With a 30-minute limit and a 10-minute bonus, 40 used minutes already block.
                if (usedValue >= limitMinutes + ((Number) bonusMinutes).intValue()) {
                    return new Verdict(BlockKind.APP_TIME, "Time for this app is up for today", app);
                }
            }
        }
        return null;
    }

    /**
     * Builds the exemption set lazily under the UsageGuard monitor, so concurrent callers build it
     * only once. It stays cached until PackageChangeReceiver sets launcherPackages to null.
     */
    public final synchronized boolean isExempt(Context ctx, String pkg) {
        LinkedHashSet exempt;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        exempt = launcherPackages;
        if (exempt == null) {
            exempt = exemptPackages(ctx);
            launcherPackages = exempt;
        }
        return exempt.contains(pkg);
    }

    /**
     * Uses the same daily-limit arithmetic as evaluate, without the exemption and block checks.
     * The value goes negative once the allowance is exceeded, and is null without a policy or
     * without a limit for today.
     */
    public final Integer remainingMinutes(ContextWrapper ctx) {
        PolicySnapshot policySnapshot = policy;
        if (policySnapshot == null) {
            return null;
        }
        refreshUsage(ctx, 15000L);
        UsageSummary currentUsage = usage;
        Instant now = Instant.now();
        Intrinsics.checkNotNullParameter(currentUsage, "usage");
        Intrinsics.checkNotNullParameter(now, "now");
        ZonedDateTime zonedDateTimeAtZone = now.atZone(policySnapshot.zone);
        Intrinsics.checkNotNullExpressionValue(zonedDateTimeAtZone, "atZone(...)");
      Number number = zonedDateTimeAtZone.getDayOfWeek().getValue() >= 6 ? policySnapshot.weekendLimit : policySnapshot.weekdayLimit;
      if (number != null) {
          return Integer.valueOf(number.intValue() + policySnapshot.bonusMinutes - currentUsage.totalMinutes - policySnapshot.usedOtherDevices);
      }
      return null;
    }

    /**
     * Returns early when the last recompute was less than minIntervalMillis ago. Being
     * synchronized, two callers cannot both recompute at once.
     */
    public final synchronized void refreshUsage(Context ctx, long minIntervalMillis) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        long jCurrentTimeMillis = System.currentTimeMillis();
        if (jCurrentTimeMillis - lastRefreshMillis < minIntervalMillis) {
            return;
        }
        PolicySnapshot policySnapshot = policy;
        ZoneId zone;
        // Midnight is taken in the policy's zone, or in the device zone when no policy is loaded.
        if (policySnapshot == null || (zone = policySnapshot.zone) == null) {
            zone = ZoneId.systemDefault();
        }
        // The window runs from local midnight to now, so at 14:30 it covers 00:00 to 14:30 of the
        // same day.
        usage = computeUsage(ctx, Instant.ofEpochMilli(jCurrentTimeMillis).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli(), jCurrentTimeMillis, policySnapshot);
        // The timestamp is stored only after computeUsage returns, so a throw leaves the next call
        // free to retry.
        lastRefreshMillis = jCurrentTimeMillis;
    }
}
