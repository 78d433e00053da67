/*
 * Gathers native state into a snapshot the page can render, and carries out fixes the page asks
 * for. snapshot reads prefs, today's stats, the notification manager, the MQTT state, the printer
 * store, permission checks and OEM detection at the moment it is called; status turns that
 * snapshot into JSON through CompanionStatus.build. activate maps a string id from the page to one
 * setting change, permission request, dialog or settings screen, and does nothing for an id it
 * does not know. Both read and write the same Prefs values, so a setting turned on by activate
 * shows up in the next status call.
 */
package `in`.qrkey.webclient.companion

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.ContextThemeWrapper
import androidx.core.app.NotificationManagerCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.qrkey.webclient.BuildConfig
import `in`.qrkey.webclient.MainActivity
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.bubble.OrderBubble
import `in`.qrkey.webclient.bubble.OverlayAccess
import `in`.qrkey.webclient.mqtt.MqttManager
import `in`.qrkey.webclient.mqtt.OrderConnectionService
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.print.PrinterStore
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.Oem
import `in`.qrkey.webclient.util.PermissionGate
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.Stats
import org.json.JSONObject

// Native status and actions for QRkey's own pages: order connection,
// permissions, printers and alert settings that the page cannot read
// or change by itself.
object Companion {

    /**
     * Manufacturer plus model, without repeating the manufacturer when
     * the model already starts with it.
     */
    fun device(): String {
        // Only the first character is uppercased, so a maker of "OnePlus" with model "OnePlus 9"
        // gives "OnePlus 9", while "Google" with "Pixel 8" gives "Google Pixel 8".
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return if (Build.MODEL.startsWith(maker, ignoreCase = true)) Build.MODEL
        else "$maker ${Build.MODEL}"
    }

    fun snapshot(context: Context): CompanionStatus.Snapshot {
        val prefs = Prefs(context)
        val today = Stats.today(context)
        val nm = NotificationManagerCompat.from(context)

        // Channels exist only on API 26 and up; a missing channel counts as not blocked, and only
        // IMPORTANCE_NONE counts as blocked, so a channel with lowered importance still reads as
        // allowed.
        val channelBlocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = nm.getNotificationChannel(Notifier.CHANNEL_ORDERS)
            ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE
        } else false

        // This when has no else branch, so as an expression it must cover every MqttManager.State
        // value; a new state added there has to be mapped here as well.
        val conn = when (MqttManager.state) {
            MqttManager.State.CONNECTED -> CompanionStatus.Conn.CONNECTED
            MqttManager.State.CONNECTING -> CompanionStatus.Conn.CONNECTING
            MqttManager.State.RECONNECTING -> CompanionStatus.Conn.RECONNECTING
            MqttManager.State.REFRESHING -> CompanionStatus.Conn.REFRESHING
            MqttManager.State.OFFLINE -> CompanionStatus.Conn.OFFLINE
            MqttManager.State.STOPPED -> CompanionStatus.Conn.STOPPED
            MqttManager.State.AUTH_FAILED -> CompanionStatus.Conn.AUTH_FAILED
        }

        // Only whether saved details exist matters here; the JSON itself is not used.
        val hasDetails = MqttManager.loadDetailsJson(context) != null

        // A stopped connection with no saved details has never been set up
        // on this phone.
        val detail = if (conn == CompanionStatus.Conn.STOPPED && !hasDetails)
            "Not receiving orders on this phone yet"
        else MqttManager.statusText(context)

        // The version is this build's, not read from the installed package.
        return CompanionStatus.Snapshot(
            version = BuildConfig.VERSION_NAME,
            device = device(),
            sdk = Build.VERSION.SDK_INT,

            conn = conn,
            connDetail = detail,
            lastMessageAt = prefs.lastMessageAt,
            hasConnectionDetails = hasDetails,

            serviceRunning = OrderConnectionService.running && MqttManager.isActive(),

            todayOrders = today.orders,
            todayPrinted = today.printed,
            todayFailed = today.failed,

            printers = PrinterStore(context).all().map {
                // One entry per stored printer, in the order PrinterStore.all returns them.
                CompanionStatus.Printer(
                    name = it.name,
                    kind = it.type,
                    address = it.addressLabel,
                    paperMm = it.paperMm,
                    isDefault = it.isDefault,
                    lastOk = it.lastOk,
                    lastAt = it.lastAt,
                    printsFor = it.printsFor,
                )
            },

            notificationsAllowed = PermissionGate.hasNotifications(context) && nm.areNotificationsEnabled(),
            ordersChannelBlocked = channelBlocked,
            bluetoothAllowed = PermissionGate.hasBluetooth(context),
            localNetworkAllowed = PermissionGate.hasLocalNetwork(context),
            batteryUnrestricted = Oem.isIgnoringBatteryOptimizations(context),
            bubbleEnabled = prefs.bubbleEnabled,
            overlayAllowed = OrderBubble.permitted(context),
            ringOnSilent = prefs.ringOnSilent,
            keepRinging = prefs.repeatRing,
            wantOrders = prefs.wantOrders,
            oemBrand = Oem.detect()?.brand,
            oemStepsSeen = prefs.oemStepsSeen,
        )
    }

    /**
     * A fresh snapshot is built on every call, so the JSON reflects the state at that moment.
     */
    fun status(context: Context): JSONObject = CompanionStatus.build(snapshot(context))

    /**
     * Handles an action requested by the page: turns on a setting, or
     * opens the matching permission prompt or system screen.
     */
    fun activate(a: MainActivity, id: String) {
        val prefs = Prefs(a)
        // Every id is logged, including ids that match no branch and therefore change nothing.
        EventLog.app("Companion: activate $id")
        when (id) {
            "ring-on-silent" -> prefs.ringOnSilent = true

            "nearby-devices" ->
                a.permissions.request(
                    PermissionGate.BLUETOOTH,
                    PermissionGate.BLUETOOTH_REASON,
                ) { ok -> if (!ok) Oem.appDetails(a) }

            "receiving-orders" -> {
                // Both flags are written before the connection is touched, whichever path follows.
                prefs.wantOrders = true
                prefs.mqttAuthFailed = false
                // Reload the page when the connection can't simply be resumed.
                if (MqttManager.state == MqttManager.State.AUTH_FAILED || !MqttManager.resume(a)) {
                    // The page reloads when the state is AUTH_FAILED, or when resume returns
                    // false; because of the short-circuit, resume is only attempted when the state
                    // is not AUTH_FAILED.
                    a.hardReload()
                } else {
                    // The foreground service is started only after resume has succeeded.
                    OrderConnectionService.start(a)
                }
            }

            "keep-ringing" -> prefs.repeatRing = true

            "order-bubble" -> {
                // The preference is saved before settingsChanged is called, and the overlay
                // request follows only if the permission is still missing.
                prefs.bubbleEnabled = true
                OrderBubble.settingsChanged(a)
                if (!OrderBubble.permitted(a)) {
                    OverlayAccess.request(a)
                }
            }

            "notifications" -> {
                // On API 33 and up, a missing runtime permission is asked for first, and a refusal
                // falls back to the app's notification settings; once the permission is held, the
                // branches below apply.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !PermissionGate.hasNotifications(a)
                ) {
                    a.permissions.request(
                        PermissionGate.NOTIFICATIONS,
                        PermissionGate.NOTIFICATIONS_REASON,
                    ) { ok -> if (!ok) openAppNotificationSettings(a) }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Open the order channel's settings when app notifications
                    // are on, otherwise the app's notification settings.
                    if (NotificationManagerCompat.from(a).areNotificationsEnabled()) {
                        // App notifications are on, so the likely blocker is the orders channel,
                        // and its own settings screen is opened.
                        a.startActivity(
                            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, Notifier.CHANNEL_ORDERS)
                        )
                    } else {
                        openAppNotificationSettings(a)
                    }
                } else {
                    // Below API 26 there are no notification settings screens used here, so App
                    // info is opened instead.
                    Oem.appDetails(a)
                }
            }

            "battery" -> Oem.openBatterySettings(a)

            "oem-autostart" -> {
                // When no OEM is detected the action ends here, without marking the steps as seen
                // or showing a dialog.
                val o = Oem.detect() ?: return
                // The steps count as seen as soon as the dialog opens, whether or not the user
                // goes on to the auto-start settings.
                prefs.oemStepsSeen = true
                MaterialAlertDialogBuilder(
                    ContextThemeWrapper(
                        a, R.style.AppTheme_Native
                    )
                )
                    .setTitle("Auto-start on ${o.brand}")
                    .setMessage(o.steps)
                    .setPositiveButton("Open settings") { _, _ -> Oem.openAutostart(a) }
                    .setNegativeButton("Close", null)
                    .show()
            }

            "local-network" ->
                a.permissions.request(
                    PermissionGate.LOCAL_NETWORK,
                    PermissionGate.LOCAL_NETWORK_REASON,
                ) { ok -> if (!ok) Oem.appDetails(a) }
        }
    }

    /**
     * Serves as the fallback when the notification permission is refused or app notifications are
     * off; below API 26 it opens App info, since the app notification settings screen is only used
     * from API 26 on.
     */
    private fun openAppNotificationSettings(a: MainActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            a.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
            )
        } else {
            Oem.appDetails(a)
        }
    }
}
