/*
 * Probes the phone's readiness to receive and print orders and returns the results as an ordered
 * list of Check values for display. run asks the connectivity, notification, battery, vendor,
 * permission, printer, bubble and WebView probes in a fixed order. It turns each answer into a
 * Check whose ok is green, red or informational, with the fix action to offer. Nothing is cached,
 * so every call re-probes the current state.
 */
package `in`.qrkey.webclient.util

import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.webkit.WebViewCompat
import `in`.qrkey.webclient.bubble.OrderBubble
import `in`.qrkey.webclient.mqtt.MqttManager
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.print.PrinterStore
import `in`.qrkey.webclient.print.Transports

/**
 * Runs a list of health checks. Each [Check] carries an optional [Fix] that says
 * which action corrects it, with [Check.fixLabel] as the button text.
 *
 * `ok` is tri-state: true = green, false = red, null = informational (e.g. the
 * auto-start hint on an OEM ROM we can't verify).
 */
object Diagnostics {

    /** Which action a failed check should offer. */
    enum class Fix {
        RECONNECT, OPEN_POS, NOTIFICATIONS, BATTERY, AUTOSTART,
        BLUETOOTH, LOCAL_NETWORK, PRINTERS, BUBBLE, WEBVIEW
    }

    /**
     * fixLabel and fix default to null. Several checks set them even when ok is true, so a fix
     * being present does not mean the check failed.
     */
    data class Check(
        val title: String,
        val ok: Boolean?,
        val detail: String,
        val fixLabel: String? = null,
        val fix: Fix? = null
    )

    /** Best-effort Android System WebView version, or null if it can't be read. */
    fun webViewVersion(context: Context): String? = try {
        /**
         * getCurrentWebViewPackage may give null when no WebView package is found. Catching
         * Throwable also turns any failure while reading it into null.
         */
        WebViewCompat.getCurrentWebViewPackage(context)?.versionName
    } catch (e: Throwable) {
        null
    }

    /** Tells apart "a network is connected" from "the internet actually works":
     *  the active network must have internet and be validated. */
    fun internetOk(context: Context): Boolean {
        // Each missing piece (service, active network, capabilities) returns false straight away.
        // VALIDATED means the system has confirmed that this network really reaches the internet.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Best-effort: can QRkey currently post a notification that actually shows? */
    fun notificationsOk(context: Context): Boolean {
        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) return false
        // Notification channels only exist from Android O, so below it the app-wide switch alone
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = nm.getNotificationChannel(Notifier.CHANNEL_ORDERS)
            // A channel that has not been created yet counts as fine. Only a channel the user set
            // to importance NONE fails the check.
            if (ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    fun run(context: Context): List<Check> {
        val out = mutableListOf<Check>()

        // Internet
        val internet = internetOk(context)
        out.add(
            Check(
                "Internet", internet,
                if (internet) "Connected" else "No working internet connection"
            )
        )

        // Order connection
        val loggedIn = MqttManager.loadDetailsJson(context) != null
        val st = MqttManager.state
        // Branch order matters: a CONNECTED state is green even if no saved details load. Only
        // when it is not connected does a missing sign-in give Open POS; any other state gives
        // Reconnect, with the state's label as the detail.
        out += when {
            st == MqttManager.State.CONNECTED ->
                Check("Order connection", true, MqttManager.statusText(context))
            !loggedIn ->
                Check(
                    "Order connection", false,
                    "Sign in to the POS on this phone to start receiving orders",
                    "Open POS", Fix.OPEN_POS
                )
            else ->
                Check("Order connection", false, st.label, "Reconnect", Fix.RECONNECT)
        }

        // Notifications
        val notif = notificationsOk(context)
        out += Check(
            "Notifications", notif,
            if (notif) "New orders can ring and show" else "Notifications are off for QRkey",
            "Turn on", Fix.NOTIFICATIONS
        )

        // Battery optimisation
        val exempt = Oem.isIgnoringBatteryOptimizations(context)
        out += Check(
            "Battery optimisation", exempt,
            if (exempt) "QRkey is not optimised – it can run in the background"
            else "Android may pause QRkey in the background. Choose \"Don't optimise\" / \"Unrestricted\".",
            "Fix", Fix.BATTERY
        )

        // Auto-start (informational on OEM ROMs that let no app self-check it)
        Oem.detect()?.let {
            // ok is null here, so the auto-start hint shows as information rather than a failure.
            // It appears only when Oem.detect returns a match.
            out += Check("Auto-start (${it.brand})", null, it.steps, "Open settings", Fix.AUTOSTART)
        }

        // Printer transport permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The Nearby devices permission check is added only from Android S onward.
            val bt = PermissionGate.hasBluetooth(context)
            out += Check(
                "Nearby devices (Bluetooth)", bt,
                if (bt) "Allowed" else "Needed for Bluetooth printers", "Allow", Fix.BLUETOOTH
            )
        }
        // The local network permission check is added only when SDK_INT is 37 or above.
        if (Build.VERSION.SDK_INT >= 37) {
            val lan = PermissionGate.hasLocalNetwork(context)
            out += Check(
                "Local network", lan,
                if (lan) "Allowed" else "Needed for Wi-Fi / LAN printers", "Allow", Fix.LOCAL_NETWORK
            )
        }

        // Printers
        val printers = PrinterStore(context).all()
        // With no saved printers there is a single red row and no per-printer checks.
        if (printers.isEmpty()) {
            out += Check("Printers", false, "No printer added on this phone", "Add printer", Fix.PRINTERS)
        } else {
            // The adapter is read once for all printers. It is null when there is no
            // BluetoothManager or it has no adapter.
            val adapter = (context.getSystemService(BluetoothManager::class.java))?.adapter
            printers.forEach { p ->
                val (ok, detail) = when (p.type) {
                    "network" -> {
                        val reachable = Transports.reachable(p.address, p.port)
                        // The infix `to` binds looser than `+`, so the address label joins the
                        // text, for example "Reachable at " + addressLabel, not the Boolean.
                        reachable to (if (reachable) "Reachable at " else "Not reachable at ") + p.addressLabel
                    }
                    "usb" -> {
                        val present = Transports.findUsb(context, p.address) != null
                        present to (if (present) "Connected" else "Not plugged in")
                    }
                    else -> when {
                        // These conditions are checked in order and the first one that fails
                        // supplies the detail, so an off adapter reports "Bluetooth is off" before
                        // any permission problem.
                        adapter == null -> false to "No Bluetooth on this phone"
                        !adapter.isEnabled -> false to "Bluetooth is off"
                        !PermissionGate.hasBluetoothConnect(context) -> false to "Nearby devices permission needed"
                        else -> {
                            val paired = try {
                                // MAC addresses are compared case-insensitively. If reading the
                                // bonded devices throws, the printer counts as not paired.
                                adapter.bondedDevices.any { it.address.equals(p.address, ignoreCase = true) }
                            } catch (_: Throwable) {
                                false
                            }
                            paired to (if (paired) "Paired" else "Not paired any more – pair it again")
                        }
                    }
                }
                // Each printer gets its own row, named after it, and every row points to the
                // Printers fix.
                out += Check("Printer: ${p.name}", ok, detail, "Printers", Fix.PRINTERS)
            }
        }

        // Overlay, only if the owner opted into the bubble - it's not needed otherwise.
        if (Prefs(context).bubbleEnabled) {
            val ov = OrderBubble.permitted(context)
            out += Check(
                "Order bubble", if (ov) true else null,
                if (ov) "Can show orders over other apps"
                else "Optional: allow \"Display over other apps\" to see orders over any app",
                "Allow", Fix.BUBBLE
            )
        }

        // Android System WebView: green from major version 100 up.
        val wv = webViewVersion(context)
        // For "120.0.6099.43", substringBefore gives "120", which makes the check green. A null or
        // non-numeric version falls back to 0 and shows red.
        val major = wv?.substringBefore('.')?.toIntOrNull() ?: 0
        out += Check(
            "Android System WebView", major >= 100,
            "Version ${wv ?: "unknown"}", "Update", Fix.WEBVIEW
        )

        return out
    }
}
