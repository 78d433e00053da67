/*
 * Turns a Snapshot of plain values into a nested JSON status document with app, connection, today,
 * printers and features sections. build does the work, calling connectionState to collapse the
 * seven connection states into four strings, iso to render timestamps as UTC text, and feature to
 * give every feature entry the same shape. The object keeps no state between calls and builds
 * fresh JSONObjects each time. The features array follows the order of the put calls, and some
 * entries appear only for certain SDK levels or when a brand is given.
 */
package `in`.qrkey.webclient.companion

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the companion status JSON document.
 *
 * Plain data in, JSON out: everything that needs a Context (permissions,
 * receivers, prefs) is read by the caller and passed in via [Snapshot].
 */
object CompanionStatus {

    /**
     * Only connectionState turns these into strings, but build also checks AUTH_FAILED on its own
     * to choose the receiving-orders entry.
     */
    enum class Conn { CONNECTED, CONNECTING, RECONNECTING, REFRESHING, OFFLINE, STOPPED, AUTH_FAILED }

    /**
     * lastOk is three-valued: true, false, or null for no recorded result, which becomes a JSON
     * null in lastResult.
     */
    data class Printer(
        val name: String,
        val kind: String, // "network", "usb", anything else is shown as Bluetooth
        val address: String,
        val paperMm: Int,
        val isDefault: Boolean,
        val lastOk: Boolean?,
        val lastAt: Long,
        val printsFor: List<String>
    )

    data class Snapshot(
        val version: String,
        val device: String,
        val sdk: Int,
        val conn: Conn,
        val connDetail: String,
        val lastMessageAt: Long,
        val hasConnectionDetails: Boolean,
        val serviceRunning: Boolean,
        val todayOrders: Int,
        val todayPrinted: Int,
        val todayFailed: Int,
        val printers: List<Printer>,
        val notificationsAllowed: Boolean,
        val ordersChannelBlocked: Boolean,
        val bluetoothAllowed: Boolean,
        val localNetworkAllowed: Boolean,
        val batteryUnrestricted: Boolean,
        val bubbleEnabled: Boolean,
        val overlayAllowed: Boolean,
        val ringOnSilent: Boolean,
        val keepRinging: Boolean,
        val wantOrders: Boolean,
        val oemBrand: String?,
        val oemStepsSeen: Boolean
    )

    /**
     * The when is exhaustive over Conn, so a new enum value will not compile until it is mapped
     * here. For example, REFRESHING gives "connecting", and AUTH_FAILED gives "stopped" just as
     * STOPPED does.
     */
    fun connectionState(c: Conn): String = when (c) {
        Conn.CONNECTED -> "connected"
        Conn.CONNECTING, Conn.RECONNECTING, Conn.REFRESHING -> "connecting"
        Conn.OFFLINE -> "offline"
        Conn.STOPPED, Conn.AUTH_FAILED -> "stopped"
    }

    /**
     * Zero or negative means no timestamp and returns null, which callers turn into JSON null. For
     * example, 1000 ms gives "1970-01-01T00:00:01Z", and any milliseconds below a second are
     * dropped.
     */
    fun iso(ms: Long): String? {
        if (ms <= 0) return null
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between callers.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(ms))
    }

    /**
     * When actionLabel is null the key is left out entirely, not written as JSON null, so readers
     * should test whether the key is present.
     */
    private fun feature(id: String, label: String, description: String, state: String, actionLabel: String? = null): JSONObject =
        JSONObject().put("id", id).put("label", label).put("description", description).put("state", state).apply {
            if (actionLabel != null) put("actionLabel", actionLabel)
        }

    /** Build the status envelope: app, connection, today, printers and features. */
    fun build(s: Snapshot): JSONObject {
        val app = JSONObject().apply {
            put("platform", "android")
            put("version", s.version)
            put("device", s.device)
        }

        val connection = JSONObject().apply {
            put("state", connectionState(s.conn))
            // JSONObject.NULL keeps the key with a JSON null; a plain Kotlin null would drop the key
            // instead.
            put("lastMessageAt", iso(s.lastMessageAt) ?: JSONObject.NULL)
            put("detail", s.connDetail)
        }

        val today = JSONObject().apply {
            put("orders", s.todayOrders)
            put("printed", s.todayPrinted)
            put("failed", s.todayFailed)
        }

        val printers = JSONArray()
        for (p in s.printers) {
            // Any kind other than the two literals, including an empty string, is labelled
            // Bluetooth.
            val kindLabel = when (p.kind) {
                "network" -> "Wi-Fi"
                "usb" -> "USB"
                else -> "Bluetooth"
            }
            // For a network printer with address A, 80 mm paper and printsFor of Kitchen and Bar,
            // detail becomes "Wi-Fi · A · 80 mm · prints for Kitchen, Bar". An empty printsFor
            // gives null, which listOfNotNull drops, so only the first part is left.
            val detailBits = listOfNotNull(
                "$kindLabel · ${p.address} · ${p.paperMm} mm",
                p.printsFor.takeIf { it.isNotEmpty() }?.let { "prints for " + it.joinToString(", ") }
            )
            printers.put(JSONObject().apply {
                put("name", p.name)
                put("kind", p.kind)
                put("isDefault", p.isDefault)
                put("lastResult", when (p.lastOk) { true -> "ok"; false -> "failed"; else -> JSONObject.NULL })
                put("lastAt", iso(p.lastAt) ?: JSONObject.NULL)
                put("detail", detailBits.joinToString(" · "))
            })
        }

        val features = JSONArray()

        // receiving-orders is "on" only while the service runs and orders are wanted.
        features.put(when {
            // AUTH_FAILED is checked first, so it wins even when the service is running and orders
            // are wanted.
            s.conn == Conn.AUTH_FAILED -> feature(
                "receiving-orders", "Receive orders on this phone",
                "The login for orders expired. Reload the POS to reconnect.",
                "action-needed", "Reconnect")
            s.serviceRunning && s.wantOrders -> feature(
                "receiving-orders", "Receive orders on this phone",
                "New orders ring and print here, even with the screen off.", "on")
            else -> feature(
                "receiving-orders", "Receive orders on this phone",
                "New orders ring and print here, even with the screen off.", "off", "Start")
        })

        // notifications: the OS permission missing and the orders channel being blocked
        // are reported separately, each with its own text and action label.
        features.put(when {
            // The permission is checked before the channel, so when both are off only the "Allow"
            // entry is shown.
            !s.notificationsAllowed -> feature(
                "notifications", "Order notifications",
                "Show and ring new orders, even with the screen off.",
                "action-needed", "Allow")
            s.ordersChannelBlocked -> feature(
                "notifications", "Order notifications",
                "\"New orders\" notifications are turned off in Android settings.",
                "action-needed", "Open settings")
            else -> feature(
                "notifications", "Order notifications",
                "Show and ring new orders, even with the screen off.", "on")
        })

        // Present only from API level S (31) upward; on older SDKs this entry is missing from the
        // array instead of being reported as on.
        if (s.sdk >= Build.VERSION_CODES.S) features.put(feature(
            "nearby-devices", "Bluetooth printers",
            "Find and print on Bluetooth receipt printers.",
            if (s.bluetoothAllowed) "on" else "action-needed",
            if (s.bluetoothAllowed) null else "Allow"))

        // Present only when sdk is 37 or higher; below that the entry is missing from the array.
        if (s.sdk >= 37) features.put(feature(
            "local-network", "Wi-Fi printers",
            "Print on Wi-Fi / LAN printers in your outlet.",
            if (s.localNetworkAllowed) "on" else "action-needed",
            if (s.localNetworkAllowed) null else "Allow"))

        // Always present; the description, state and action label all follow the same single flag.
        features.put(feature(
            "battery", "Run in the background",
            if (s.batteryUnrestricted) "Android won't pause QRkey to save battery."
            else "Android may pause QRkey to save battery. Choose \"Don't optimise\" for QRkey Merchant.",
            if (s.batteryUnrestricted) "on" else "action-needed",
            if (s.batteryUnrestricted) null else "Open settings"))

        features.put(when {
            // overlayAllowed matters only when the bubble is turned on. A disabled bubble reports
            // "off" whatever the overlay permission is.
            s.bubbleEnabled && s.overlayAllowed -> feature(
                "order-bubble", "Order bubble",
                "A floating QRkey bubble shows new orders over any app.", "on")
            s.bubbleEnabled -> feature(
                "order-bubble", "Order bubble",
                "Shows new orders over any app. Needs \"Display over other apps\".",
                "action-needed", "Allow")
            else -> feature(
                "order-bubble", "Order bubble",
                "Show new orders over any app.", "off", "Turn on")
        })

        features.put(feature(
            "ring-on-silent", "Ring on silent",
            "Ring for new orders even when the phone is on silent (uses the alarm volume).",
            if (s.ringOnSilent) "on" else "off",
            if (s.ringOnSilent) null else "Turn on"))

        features.put(feature(
            "keep-ringing", "Keep ringing",
            "Keep ringing until someone opens the order.",
            if (s.keepRinging) "on" else "off",
            if (s.keepRinging) null else "Turn on"))

        // Added only when a brand is given. Unlike the other entries, it keeps the "Show steps"
        // action even when its state is "on".
        s.oemBrand?.let { brand ->
            features.put(feature(
                "oem-autostart", "Auto-start ($brand)",
                if (s.oemStepsSeen) "Done once. If orders stop with the screen off, check these steps again."
                else "$brand phones can stop apps in the background. Allow QRkey to auto-start.",
                if (s.oemStepsSeen) "on" else "action-needed", "Show steps"))
        }

        // The top-level keys hold the section objects built above, so this is the only place the
        // document is put together.
        return JSONObject().apply {
            put("app", app)
            put("connection", connection)
            put("today", today)
            put("printers", printers)
            put("features", features)
        }
    }
}
