/*
 * Talks to the server over HTTP with JSON bodies, and keeps local state (PIN salt and hash, token,
 * server base, a capped event list) in a private preferences file in device-protected storage. The
 * PIN and event methods cast prefs straight to SharedPreferences. request and buildUrl instead
 * read the preferences through a wrapped ShieldClient, so those calls need an instance built from
 * one that was built from a Context. Authenticated calls take their address from buildUrl and go
 * through request, which attaches the stored token and turns HTTP errors into StatusIOException.
 */
package app.agent.util

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class ShieldClient {
    // Holds the device-protected SharedPreferences, or the wrapped preferences client for API calls
    @JvmField
    val prefs: Any

    constructor(context: Context) {
        prefs = context.createDeviceProtectedStorageContext()
            .getSharedPreferences("minevel", Context.MODE_PRIVATE)
    }

    constructor(prefs: ShieldClient) {
        this.prefs = prefs
    }

    fun setPin(pin: String) {
        // Sixteen random bytes become a 32-character lowercase hex salt, and each call draws a
        // fresh one, so setting the same PIN again stores a different hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        (prefs as SharedPreferences).edit().putString("pin_salt", salt).putString("pin_hash", hash(salt, pin)).apply()
    }

    /**
     * Sent without a token to the given server with any trailing slashes dropped, and the whole
     * response object is returned.
     */
    fun pair(server: String, code: String, deviceName: String): JSONObject =
        request("${server.trimEnd('/')}/api/v1/pair", "POST", JSONObject().put("code", code).put("platform", "android").put("device_name", deviceName).put("agent_version", "0.4.1"), false)

    fun createRequest(type: String, appKey: String?, label: String?, reason: String?): JSONObject =
        request(buildUrl("/requests"), "POST", JSONObject().put("type", type).put("minutes", null).put("app_key", appKey).put("label", label).put("reason", reason), true).getJSONObject("request")

    fun markCommandDone(id: Int, result: String) {
        request(buildUrl("/commands/$id/done"), "POST", JSONObject().put("result", result.take(200)), true)
    }

    @Synchronized
    fun recordEvent(kind: String, value: String, reason: String?) {
        val events = JSONArray((prefs as SharedPreferences).getString("events", "[]"))
        // Once 200 events are stored, a new one is dropped rather than replacing an older one.
        if (events.length() >= 200) return
        events.put(JSONObject().put("kind", kind).put("value", value.take(255)).put("reason", reason?.take(120)))
        prefs.edit().putString("events", events.toString()).apply()
    }

    @Synchronized
    fun addEvents(incoming: JSONArray) {
        val events = JSONArray((prefs as SharedPreferences).getString("events", "[]"))
        for (i in 0 until incoming.length()) {
            // Incoming items are appended in order until the list holds 200 and the rest are
            // ignored; the list is written back even when nothing was added.
            if (events.length() >= 200) break
            events.put(incoming.get(i))
        }
        prefs.edit().putString("events", events.toString()).apply()
    }

    fun request(url: String, method: String, body: JSONObject?, authenticated: Boolean): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            if (authenticated) {
                // A missing token fails with 401 before anything is sent.
                val token = ((prefs as ShieldClient).prefs as SharedPreferences).getString("token", null) ?: throw StatusIOException(401, "not paired")
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // The message is the body's non-blank error field, else a generic one: a 403 with body
            // {"error":"denied"} gives StatusIOException(403, "denied"), and a non-JSON body gives
            // "Server error (403)".
            if (status >= 400) throw StatusIOException(status, runCatching { JSONObject(text).optString("error").ifBlank { null } }.getOrNull() ?: "Server error ($status)")
            return JSONObject(text)
        } finally { connection.disconnect() }
    }

    fun buildUrl(path: String): String {
        val server = ((prefs as ShieldClient).prefs as SharedPreferences)
            .getString("server", "https://agent.example")
        // Unlike pair, no trailing slash is trimmed here, so the stored server followed by path
        // /requests gives server + "/api/v1/requests".
        return "${server!!}/api/v1$path"
    }

    companion object {
        @JvmStatic
        fun hash(salt: String, pin: String): String = MessageDigest.getInstance("SHA-256").digest("$salt$pin".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
