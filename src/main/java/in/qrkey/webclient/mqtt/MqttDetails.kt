/*
 * Turns a broker subscription JSON object into connection settings for the MQTT client. parse
 * resolves the scheme, host, port and path from explicit fields first and from a "host" URL
 * second. It reads credentials from a nested "settings" object before the top level, and it merges
 * every topic into one ordered list without duplicates. withExtraTopic edits the JSON itself, so a
 * topic added there appears in the result of a later parse.
 */
package `in`.qrkey.webclient.mqtt

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The subset of the subscription message (host, port, clientId, username,
 * password, topic, subscribe:[…]) the app needs to connect to the broker and
 * stay subscribed.
 */
data class MqttDetails(
    val scheme: String,
    val host: String,
    val port: Int,
    val path: String,
    val clientId: String,
    val username: String?,
    val password: String?,
    val topics: List<String>
) {
    /**
     * Only "ssl" and "wss" count as TLS, and "wss" is also a websocket.
     */
    val tls: Boolean get() = scheme == "ssl" || scheme == "wss"
    val websocket: Boolean get() = scheme == "ws" || scheme == "wss"

    /**
     * Topics are left out of the key, so two details that differ only in topics give the same key.
     * The NUL separator keeps "ab"+"c" apart from "a"+"bc".
     */
    val connectionKey: String
        get() = listOf(scheme, host, port, path, clientId, username ?: "", password ?: "")
            .joinToString("\u0000")

    companion object {
        /**
         * Parses the broker details.
         * hostAddress/port/path fall back to the host URL.
         */
        fun parse(json: JSONObject, fallbackClientId: String): MqttDetails? {
            val hostRaw = json.optString("host", "").trim()
            // A URI is built only when the value contains "://", and a malformed URL gives null
            // instead of throwing.
            val uri = runCatching { if (hostRaw.contains("://")) URI(hostRaw) else null }.getOrNull()
            val scheme = when (uri?.scheme?.lowercase()) {
                "ws", "wss", "ssl" -> uri!!.scheme.lowercase()
                "mqtts", "tls" -> "ssl"
                else -> "tcp"
            }
            // A bare "host" value with no scheme is used as the host unchanged.
            val host = json.optString("hostAddress", "").trim()
                .ifEmpty { uri?.host ?: if (hostRaw.contains("://")) "" else hostRaw }
            if (host.isEmpty()) return null
            val defaultPort = when (scheme) {
                "wss" -> 443
                "ws" -> 80
                "ssl" -> 8883
                else -> 1883
            }
            val port = json.opt("port")?.toString()?.trim()?.toIntOrNull()
                ?.takeIf { it in 1..65535 }
                ?: uri?.port?.takeIf { it in 1..65535 }
                ?: defaultPort
            // An empty path or "/" gives "mqtt", and any leading slash is trimmed at construction.
            val path = uri?.path?.takeIf { it.isNotEmpty() && it != "/" } ?: "mqtt"

            val settings = json.optJSONObject("settings") ?: JSONObject()
            // An explicit JSON null or an empty string counts as absent.
            fun field(name: String): String? {
                val v = settings.opt(name) ?: json.opt(name)
                if (v == null || v == JSONObject.NULL) return null
                return v.toString().takeIf { it.isNotEmpty() }
            }

            // The linked set keeps first-seen order and drops repeats from both "subscribe" and
            // "topic".
            val topics = linkedSetOf<String>()
            json.optJSONArray("subscribe")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val t = when (val item = arr.opt(i)) {
                        is JSONObject -> item.optString("topic", "")
                        is String -> item
                        else -> ""
                    }
                    if (t.isNotBlank()) topics.add(t)
                }
            }
            json.optString("topic", "").takeIf { it.isNotBlank() }?.let { topics.add(it) }

            return MqttDetails(
                scheme, host, port, path.trimStart('/'),
                field("clientId") ?: fallbackClientId,
                field("username"), field("password"),
                topics.toList()
            )
        }

        /** Adds [topic] to the "subscribe" array of [json] in place, unless already present, and returns [json]. */
        fun withExtraTopic(json: JSONObject, topic: String): JSONObject {
            // If the array is missing, a new one is attached first, and both string items and
            // {topic} items count as already present.
            val arr = json.optJSONArray("subscribe") ?: JSONArray().also { json.put("subscribe", it) }
            for (i in 0 until arr.length()) {
                val item = arr.opt(i)
                if ((item is JSONObject && item.optString("topic") == topic) || item == topic) {
                    return json
                }
            }
            arr.put(JSONObject().put("topic", topic))
            return json
        }
    }
}
