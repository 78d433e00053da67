/*
 * Routes each incoming MQTT message by its topic to printing, order alerts, machine notifications
 * or an app reload or restart, and also echoes it to the page. The payload is decoded as UTF-8 and
 * becomes a JSON value when the whole text parses, otherwise it stays a string, and it is then
 * wrapped in one shared event object. Before any routing, every message updates lastMessageAt and
 * calls MqttManager.touched(). Work on the UI is posted to the main looper. Every message ends
 * with a subscribe-mqtt-message emit, whatever else matched.
 */
package `in`.qrkey.webclient.mqtt

import android.content.Context
import android.os.Handler
import android.os.Looper
import `in`.qrkey.webclient.AppState
import `in`.qrkey.webclient.bridge.PageEvents
import `in`.qrkey.webclient.bubble.OrderAlerts
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.print.PrintManager
import `in`.qrkey.webclient.util.Prefs
import org.json.JSONObject
import org.json.JSONTokener

/** The MQTT message dispatch table. */
object MessageRouter {

    private val main = Handler(Looper.getMainLooper())

    fun onMessage(context: Context, topic: String, payload: ByteArray) {
        val text = String(payload, Charsets.UTF_8)
        val data = parsePayload(text)
        // The event object the bridge emits to the page.
        val event = JSONObject().put("success", true).put("topic", topic).put("data", data)
        // Null for arrays and raw strings, so the branches that need an object are skipped but the
        // page events still fire.
        val d = data as? JSONObject

        Prefs(context).lastMessageAt = System.currentTimeMillis()
        MqttManager.touched()

        // Topics are matched by substring and the checks are independent, so one topic can trigger
        // several branches.
        if (topic.contains("print") && d != null) {
            PrintManager.submitFromMqtt(context, d)
        }
        if (topic.contains("customer-order-placed")) {
            PageEvents.emit("mqtt-message", JSONObject().put("success", true).put("data", event))
            if (d != null) OrderAlerts.onOrderPlaced(context, d)
        }
        if (topic.contains("client-machine-notification")) {
            PageEvents.emit("mqtt-message", JSONObject().put("success", true).put("data", event))
            if (d != null) machineNotification(context, d)
        }
        // When both flags are truthy, hardReload wins and the restart is skipped.
        if (topic == "systemnotification" && d != null) {
            when {
                truthy(d.opt("hardReload")) ->
                    main.post { AppState.main()?.hardReload() }
                truthy(d.opt("restartApplication")) ->
                    main.post { AppState.main()?.restartApp() }
            }
        }
        PageEvents.emit("subscribe-mqtt-message", JSONObject().put("success", true).put("data", event))
    }

    private fun machineNotification(context: Context, d: JSONObject) {
        val title = d.optString("title", "")
        val type = d.optString("type", "")
        // A message missing title or type is dropped, and an unknown type matches no branch.
        if (title.isEmpty() || type.isEmpty()) return
        val message = d.optString("message", "")
        val subtitle = d.optString("subtitle", "")

        when (type) {
            "notification" -> Notifier.message(context, title, message, subtitle)
            "message" -> main.post {
                // Foreground state is read when the posted block runs, not when the message
                // arrived; this local shadows the handler field.
                val main = AppState.main()
                if (AppState.isForeground && main != null) main.showMessage(title, message, subtitle)
                else Notifier.message(context, title, message, subtitle)
            }
            "popup", "popupall" -> {
                // Only http(s) URLs are opened.
                val url = d.optString("url", "")
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    main.post {
                        val main = AppState.main()
                        if (AppState.isForeground && main != null) main.openPopup(title, url)
                        else Notifier.popup(context, title, url)
                    }
                }
            }
        }
    }

    /**
     * If a string parses fully as JSON, deliver the parsed value; otherwise
     * deliver the raw string.
     */
    internal fun parsePayload(text: String): Any {
        val t = text.trim()
        // Bare JSON scalars such as 42 or true are returned as strings.
        if (!t.startsWith("{") && !t.startsWith("[")) return text
        return try {
            val tok = JSONTokener(t)
            val v = tok.nextValue()
            // Trailing content, as in "{}x", makes more() true, so the original untrimmed text is
            // returned.
            if (tok.more()) text else v
        } catch (e: Exception) {
            text
        }
    }

    /**
     * The number 0 is false, while the strings "0" and "false" are true because they are
     * non-empty.
     */
    private fun truthy(v: Any?): Boolean = when (v) {
        null, JSONObject.NULL -> false
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> v.isNotEmpty()
        else -> true
    }
}
