/*
 * Top-level helpers shared by the agent's Java classes (called as AgentUtilsKt): permission and
 * service checks, starting the sync service and the web filter, DNS packet parsing and answers,
 * the web block rules, the JSON readers PolicySnapshot uses, and the usage session bookkeeping.
 */
package app.agent.util

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Process
import android.provider.Settings
import com.minevel.agent.AgentService
import com.minevel.agent.FilterVpnService
import com.minevel.agent.GuardAccessibilityService
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.function.BiFunction
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

fun isAppOpAllowed(ctx: Context): Boolean {
    val ops = ctx.getSystemService(AppOpsManager::class.java) ?: return false
    val mode = if (Build.VERSION.SDK_INT >= 29) ForegroundCompat.checkUsageStatsOp(ops, Process.myUid(), ctx.packageName)
    else @Suppress("DEPRECATION") ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
    return mode == AppOpsManager.MODE_ALLOWED
}

fun isAccessibilityServiceEnabled(ctx: Context): Boolean {
    val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
    val ours = ComponentName(ctx, GuardAccessibilityService::class.java)
    return enabled.split(':').any { ComponentName.unflattenFromString(it.trim()) == ours }
}

fun hasLocationPermission(ctx: Context): Boolean {
    val granted = { permission: String -> ctx.checkSelfPermission(permission) == 0 }
    // From API 29 a parent's Locate also needs "Allow all the time".
    return granted("android.permission.ACCESS_FINE_LOCATION") &&
        (Build.VERSION.SDK_INT < 29 || granted("android.permission.ACCESS_BACKGROUND_LOCATION"))
}

fun startSyncService(ctx: Context, syncNow: Boolean) {
    ctx.startForegroundService(Intent(ctx, AgentService::class.java).putExtra("sync_now", syncNow))
}

fun startFilterVpn(ctx: Context) {
    ctx.startService(Intent(ctx, FilterVpnService::class.java))
}

fun startVpnIfPrepared(ctx: Context) {
    // A null intent means the user has already agreed to the VPN.
    if (VpnService.prepare(ctx) == null) startFilterVpn(ctx)
}

fun readUint16(bytes: ByteArray, offset: Int): Int =
    ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

fun writeUint16(bytes: ByteArray, offset: Int, value: Int) {
    bytes[offset] = (value shr 8).toByte()
    bytes[offset + 1] = value.toByte()
}

/**
 * The first question of a DNS message. Null when the packet is too short or malformed.
 */
fun parseDnsQuery(bytes: ByteArray): DnsQuestion? {
    if (bytes.size < 12 || readUint16(bytes, 4) < 1) return null
    val labels = ArrayList<String>()
    var pos = 12
    while (true) {
        if (pos >= bytes.size) return null
        val length = bytes[pos].toInt() and 0xFF
        pos++
        if (length == 0) break
        if (length > 63 || pos + length > bytes.size) return null
        labels.add(String(bytes, pos, length, Charsets.UTF_8))
        pos += length
    }
    if (pos + 4 > bytes.size) return null
    return DnsQuestion(labels.joinToString("."), readUint16(bytes, pos), pos + 4)
}

/** The query's header and question, flagged as a response with rcode and no records. */
fun buildResponse(query: ByteArray, question: DnsQuestion, rcode: Int): ByteArray {
    val response = query.copyOf(question.end)
    // QR set; opcode and recursion desired kept; recursion available set.
    response[2] = (0x80 or (query[2].toInt() and 0x79)).toByte()
    response[3] = (0x80 or (rcode and 0x0F)).toByte()
    writeUint16(response, 4, 1)
    writeUint16(response, 6, 0)
    writeUint16(response, 8, 0)
    writeUint16(response, 10, 0)
    return response
}

/** Why host is blocked by the policy's web rules, or null when it is allowed. */
@Suppress("UNCHECKED_CAST")
fun findBlockReason(policy: PolicySnapshot, host: String): String? {
    val name = host.lowercase(Locale.ROOT).trimEnd('.')
    val matcher = HostMatcher(name)
    if (policy.allowedDomains.any { matcher.invoke(it.lowercase(Locale.ROOT)) as Boolean }) return null
    val blocked = policy.blockedDomains.map { it.lowercase(Locale.ROOT) }.toSet()
    // The host itself, then each parent domain: ads.example.com, example.com, com.
    val parent = StringTransform(1)
    val names = generateSequence(matcher.invoke() as String?) { parent.invoke(it) as String? }
    if (names.any { it in blocked }) return "This site is blocked"
    val word = (policy.blockedKeywords as List<String>).firstOrNull {
        it.isNotEmpty() && name.contains(it.lowercase(Locale.ROOT))
    }
    return if (word != null) "Blocked word: $word" else null
}

fun optIntOrNull(obj: JSONObject, key: String): Int? =
    if (!obj.has(key) || obj.isNull(key)) null else obj.optInt(key)

fun toIntMap(obj: JSONObject?): Map<String, Int> {
    if (obj == null) return emptyMap()
    val map = LinkedHashMap<String, Int>()
    for (key in obj.keys()) map[key] = obj.optInt(key)
    return map
}

fun toJsonObjectList(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

fun toStringList(array: JSONArray?): List<String> =
    if (array == null) emptyList() else (0 until array.length()).filter { !array.isNull(it) }.map { array.optString(it) }

/** An ISO-8601 instant ("2026-05-01T18:00:00Z", or with an offset), or null. */
fun optInstant(obj: JSONObject, key: String): Instant? {
    if (!obj.has(key) || obj.isNull(key)) return null
    return runCatching { DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(obj.optString(key), Instant::from) }.getOrNull()
}

fun clampInt(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

fun clampUnit(value: Float): Float = value.coerceIn(0f, 1f)

/** The initial capacity that holds n entries without a rehash. */
fun mapCapacity(n: Int): Int = when {
    n < 3 -> n + 1
    n < (1 shl 30) -> (n / 0.75f + 1f).toInt()
    else -> Int.MAX_VALUE
}

/** Closes the open session of pkg: its time since start is added to totals[pkg]. */
@Suppress("UNCHECKED_CAST")
fun recordElapsed(pkg: Ref.ObjectRef<String?>, cls: Ref.ObjectRef<String?>, totals: MutableMap<String, Long>, start: Ref.LongRef, at: Long) {
    val open = pkg.element ?: return
    totals.merge(open, at - start.element, LongSum() as BiFunction<in Long, in Long, out Long>)
    pkg.element = null
    cls.element = null
}
