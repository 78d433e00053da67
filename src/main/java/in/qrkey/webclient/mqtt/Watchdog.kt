/*
 * Runs as a periodic background job. On each run it checks that the user still wants orders, that
 * the broker has not rejected the credentials and that broker details are stored. It then restarts
 * the order service if the service is down. If the service is up but the manager reports
 * RECONNECTING or STOPPED, it forces a reconnect instead.
 */
package `in`.qrkey.webclient.mqtt

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.Prefs
import java.util.concurrent.TimeUnit

/**
 * Periodic safety net: restarts the order service when it is not running, or
 * reconnects when it is running but not connected.
 */
class Watchdog(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val context = applicationContext
        val prefs = Prefs(context)
        if (prefs.wantOrders && !prefs.mqttAuthFailed
            && MqttManager.loadDetailsJson(context) != null
        ) {
            if (!OrderConnectionService.running) {
                EventLog.connection("Watchdog: order service not running, restarting")
                // A refused start results in a user notification and does not throw.
                if (!OrderConnectionService.start(context)) {
                    // Background start refused: tell the user instead of failing silently.
                    Notifier.reconnectNeeded(context)
                }
            } else if (MqttManager.state == MqttManager.State.RECONNECTING
                || MqttManager.state == MqttManager.State.STOPPED
            ) {
                // Any other connection state is left alone.
                EventLog.connection(
                    "Watchdog: not connected (${MqttManager.state}), reconnecting"
                )
                MqttManager.reconnectNow(context)
            }
        }
        // The job reports success in every case, so a refused restart never makes WorkManager
        // retry it.
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            // KEEP leaves an existing schedule under the same name untouched, so repeated calls do
            // not reset the interval, and 15 minutes is the shortest interval WorkManager allows.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "qrkey-watchdog",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(Watchdog::class.java, 15, TimeUnit.MINUTES).build()
            )
        }
    }
}
