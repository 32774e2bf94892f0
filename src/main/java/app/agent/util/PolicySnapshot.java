/*
 * Parses one policy JSON object into final fields in the constructor, so later reads need no JSON
 * access. Missing time, apps and web sections are treated as empty objects, so their keys fall
 * back to the opt defaults. List-valued keys become sets, lists or maps through the AgentUtilsKt
 * helpers. The zone comes from child.timezone with the system zone as fallback, and localToday
 * uses it to find the policy's current date. The raw json and web objects are kept for keys not
 * copied into fields.
 */
package app.agent.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** A policy, parsed once from its JSON. */
public final class PolicySnapshot {
        public final JSONObject json;
        public final ZoneId zone;
        /**
         * optInt yields 0 when version is absent.
         */
        public final int version;
        // Time
        public final Integer weekdayLimit;
        /**
         * Both limits are Integer rather than int, so they can hold the null that optIntOrNull may
         * return.
         */
        public final Integer weekendLimit;
        /**
         * optInt gives 0 when bonus_minutes_today is absent, and likewise for
         * used_other_devices_today.
         */
        public final int bonusMinutes;
        public final Map appLimits;
        public final int usedOtherDevices;
        public final Map appBonus;
        public final ArrayList<Downtime> downtimes;
        /**
         * Both deadlines are read through optInstant from the top level of the policy, not from
         * the time section.
         */
        public final Instant downtimeOverrideUntil;
        public final Instant pausedUntil;
        // Apps
        public final Set<String> blockedApps;
        public final Set<String> alwaysAllowedApps;
        public final Set<String> unblockedApps;
        public final Set<String> blockedCategories;
        // Web
        public final JSONObject web;
        public final Set<String> blockedDomains;
        public final Set<String> allowedDomains;
        public final Object blockedKeywords;
        public final Object safeSearchRewrites; // Map<String, String>
        public final List<String> upstreamDns;

        public PolicySnapshot(JSONObject json) throws JSONException {
                JSONObject tt;
                Object inv;
                this.json = json;
                this.version = json.optInt("version");
                JSONObject child = json.optJSONObject("child");
                if (child != null) {
                        child.optString("name");
                }

                // A missing child object passes null to ZoneId.of, and that failure, like an
                // unknown zone name, is caught below.
                try {
                        JSONObject jsonObject = json.optJSONObject("child");
                        String string = null;
                        if (jsonObject != null) {
                                string = jsonObject.optString("timezone");
                        }
                        inv = ZoneId.of(string);
                } catch (Throwable tf) {
                        inv = new Result.Failure(tf);
                }

                ZoneId zoneId = ZoneId.systemDefault();
                // Any failure from the lookup above replaces the zone with the system default, so
                // zone always holds a usable ZoneId.
                if (inv instanceof Result.Failure) {
                        inv = zoneId;
                }
                Intrinsics.checkNotNullExpressionValue(inv, "getOrDefault(...)");

                this.zone = (ZoneId) inv;
                String dayType = json.optString("day");
                Intrinsics.checkNotNullExpressionValue(dayType, "optString(...)");

                JSONObject time = json.optJSONObject("time");
                // An absent time section becomes an empty object, so each time key falls back to
                // its default.
                if (time == null) {
                        time = new JSONObject();
                }
                tt = time;
                this.weekdayLimit = AgentUtilsKt.optIntOrNull(tt, "weekday_limit");
                this.weekendLimit = AgentUtilsKt.optIntOrNull(tt, "weekend_limit");

                this.bonusMinutes = tt.optInt("bonus_minutes_today");
                this.usedOtherDevices = tt.optInt("used_other_devices_today");

                this.appLimits = AgentUtilsKt.toIntMap(tt.optJSONObject("app_limits"));
                this.appBonus = AgentUtilsKt.toIntMap(tt.optJSONObject("app_bonus_today"));

                JSONArray downtimeArr = json.optJSONArray("downtime");

                Iterable downtimeList = AgentUtilsKt.toJsonObjectList(downtimeArr);
                // The list is presized to the number of downtime entries.
                int collectionSize = CollectionsKt.collectionSizeOrDefault(downtimeList, 10);

                ArrayList destination = new ArrayList<Downtime>(collectionSize);
                Iterator<JSONObject> downtimeIterator = downtimeList.iterator();

                // Entries keep their array order, and each one's four fields are read with
                // optString.
                while (downtimeIterator.hasNext()) {
                        JSONObject downtimeItem = downtimeIterator.next();

                        Downtime downtime = new Downtime(
                                downtimeItem.optString("name"),
                                downtimeItem.optString("days"),
                                downtimeItem.optString("start"),
                                downtimeItem.optString("end"));
                        destination.add(downtime);
                }

                this.downtimes = destination;

                this.downtimeOverrideUntil = AgentUtilsKt.optInstant(json, "downtime_override_until");
                this.pausedUntil = AgentUtilsKt.optInstant(json, "paused_until");

                JSONObject apps = json.optJSONObject("apps");
                if (apps == null) {
                        apps = new JSONObject();
                }

                // The four app lists are turned into sets through CollectionsKt.toSet.
                this.blockedApps = CollectionsKt.toSet(AgentUtilsKt.toStringList(apps.optJSONArray("blocked")));
                this.alwaysAllowedApps = CollectionsKt.toSet(AgentUtilsKt.toStringList(apps.optJSONArray("always_allowed")));
                this.unblockedApps = CollectionsKt.toSet(AgentUtilsKt.toStringList(apps.optJSONArray("unblocked")));
                this.blockedCategories = CollectionsKt
                        .toSet(AgentUtilsKt.toStringList(apps.optJSONArray("blocked_android_categories")));

                JSONObject web = json.optJSONObject("web");
                if (web == null) {
                        web = new JSONObject();
                }
                this.web = web;

                this.blockedDomains = CollectionsKt.toSet(AgentUtilsKt.toStringList(web.optJSONArray("blocked_domains")));
                this.allowedDomains = CollectionsKt.toSet(AgentUtilsKt.toStringList(web.optJSONArray("allowed_domains")));

                // Unlike the domain lists, keywords stay a list.
                this.blockedKeywords = AgentUtilsKt.toStringList(web.optJSONArray("blocked_keywords"));

                JSONObject rewrites = web.optJSONObject("safe_search_rewrites");
                Object rewritesMap = null;
                // Without a safe_search_rewrites object, MapsKt.emptyMap() is stored instead of a map built
                // here.
                if (rewrites == null) {
                        rewritesMap = MapsKt.emptyMap();
                } else {
                        Iterator keysIterable = rewrites.keys();
                        Intrinsics.checkNotNullExpressionValue(keysIterable, "keys(...)");

                        Sequence keysSeq = SequencesKt.asSequence(keysIterable);
                        Sequence keysAdapter = keysSeq;

                        // A LinkedHashMap keeps the keys in the order the iteration yields them,
                        // and each value is read with optString.
                        Map map = new LinkedHashMap<String, String>();
                        Iterator sequenceIterator = keysAdapter.iterator();
                        while (sequenceIterator.hasNext()) {
                                Object key = sequenceIterator.next();
                                String stringValue = rewrites.optString((String) key);
                                map.put(key, stringValue);
                        }

                        rewritesMap = (Map<String, String>) map;
                }

                this.safeSearchRewrites = rewritesMap;

                List<String> dnsList = AgentUtilsKt.toStringList(web.optJSONArray("upstream_dns"));
                // An absent or empty upstream_dns falls back to a fixed pair of default resolvers.
                this.upstreamDns = dnsList.isEmpty() ? CollectionsKt.listOf(new String[]{"1.1.1.2", "1.0.0.2"}) : dnsList;
                // sync_seconds defaults to 60 when absent and is passed through clampInt with the
                // bounds 15 and 900.
                this.syncSeconds = AgentUtilsKt.clampInt(json.optInt("sync_seconds", 60), 15, 900);
                this.rescanApps = json.optBoolean("rescan_apps", false);
        }

        /**
         * Returns today's date in the policy's zone rather than the device's zone, so at 23:30 UTC
         * a policy zone of UTC+2 already yields the next day.
         */
        public static LocalDate localToday(PolicySnapshot policy) {
                Instant instant = Instant.now();
                Instant instant2 = instant;
                Intrinsics.checkNotNullParameter(instant2, "now");

                ZonedDateTime zonedDateTime = instant2.atZone(policy.zone);
                LocalDate localDate = zonedDateTime.toLocalDate();
                Intrinsics.checkNotNullExpressionValue(localDate, "toLocalDate(...)");
                return localDate;
        }

        /**
         * These two fields are declared after the methods but are assigned at the end of the
         * constructor, like every other final field.
         */
        public final int syncSeconds;
        public final boolean rescanApps;
}
