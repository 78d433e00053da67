package `in`.qrkey.webclient.mqtt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.Prefs

/**
 * Restarts the order connection after a phone reboot or an app update. The MQTT
 * connection can only come back if broker credentials have been cached and the
 * session is not marked as auth-failed (wantOrders false = the FGS never started).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // (Re-)register the watchdog on every boot or update.
        Watchdog.schedule(context)
        val prefs = Prefs(context)
        // An auth-failed session, or one where orders were never wanted, stays stopped across
        // reboots and updates.
        if (prefs.mqttAuthFailed || !prefs.wantOrders) return
        // No cached broker creds: nothing to connect with, so skip the start.
        if (MqttManager.loadDetailsJson(context) == null) return
        EventLog.connection(
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) "Phone restarted: resuming"
            else "App updated: resuming",
        )
        // Reached only for the two actions above, with orders wanted, no auth failure and cached
        // broker details.
        OrderConnectionService.start(context)
    }
}
