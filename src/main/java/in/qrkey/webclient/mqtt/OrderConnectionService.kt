package `in`.qrkey.webclient.mqtt

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import `in`.qrkey.webclient.bubble.OrderBubble
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.Prefs

/**
 * Keeps the broker MQTT session alive until the user turns receiving off.
 * It starts the manager and keeps the ongoing notification up to date.
 */
class OrderConnectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Held in a property so onDestroy removes the same instance it added.
     */
    private val listener: (MqttManager.State) -> Unit = { updateNotification(it) }

    override fun onCreate() {
        super.onCreate()
        // Set before startForeground; the Watchdog reads this flag to decide whether to restart
        // the service.
        running = true
        MqttManager.addStateListener(listener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returns START_NOT_STICKY so the system does not bring a stopped service back.
        if (intent?.action == ACTION_STOP) {
            stopReceiving(this)
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0
            // Id 1 is shared with updateNotification, so each update replaces the foreground
            // notification.
            ServiceCompat.startForeground(this, 1, notification(), type)
        } catch (e: Exception) {
            // Foreground start refused: log it and stop.
            EventLog.connection("Could not start the order service: ${e.javaClass.simpleName}")
            stopSelf()
            return START_NOT_STICKY
        }
        if (!MqttManager.resume(this)) {
            // Nothing to resume; never sit idle in the foreground.
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }
        OrderBubble.onServiceStarted(this)
        // Lets the system recreate the service after a kill, which runs resume again.
        return START_STICKY
    }

    private fun notification(): Notification =
        Notifier.serviceNotification(this, MqttManager.statusText(this),
            Prefs(this).lastMessageAt)

    private fun updateNotification(state: MqttManager.State) {
        // These states come with stopping, so they never re-post notification 1 after it has been
        // removed.
        if (state == MqttManager.State.STOPPED
            || state == MqttManager.State.AUTH_FAILED) return
        Notifier.post(this, 1, notification())
    }

    private fun stopForegroundCompat() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        running = false
        MqttManager.removeStateListener(listener)
        OrderBubble.onServiceStopped()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "in.qrkey.webclient.STOP_ORDERS"
        /**
         * Volatile because the Watchdog reads it from a WorkManager thread.
         */
        @Volatile var running: Boolean = false
            private set

        /** True if the service was accepted; false when the platform refuses the start. */
        fun start(context: Context): Boolean = try {
            // This can throw when the platform forbids a foreground-service start from the
            // background.
            ContextCompat.startForegroundService(
                context, Intent(context, OrderConnectionService::class.java))
            true
        } catch (e: Exception) {
            EventLog.connection("Service start not allowed now (${e.javaClass.simpleName})")
            false
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, OrderConnectionService::class.java))
        }

        /** Turns order receiving off: clears the user-intent flag first, then
         *  stops MQTT, forgets the stored details and stops the service. */
        fun stopReceiving(context: Context) {
            // Cleared first so a Watchdog run in between sees receiving is off and does not
            // restart.
            Prefs(context).wantOrders = false
            MqttManager.stop()
            MqttManager.clearDetails(context)
            stop(context)
        }
    }
}
