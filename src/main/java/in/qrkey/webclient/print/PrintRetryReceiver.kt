package `in`.qrkey.webclient.print

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Receives the "Retry" taps from a print notification: dismisses the notification
 * and reprints the logged job in the background.
 */
class PrintRetryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a log id there is nothing to reprint, so the tap is ignored and the notification
        // stays shown.
        val logId = intent.getStringExtra(EXTRA_LOG_ID) ?: return
        NotificationManagerCompat.from(context)
            .cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0))

        // goAsync keeps the receiver alive until the reprint callback calls finish, whatever the
        // outcome.
        val pending = goAsync()
        PrintManager.reprint(context, logId) { _, _ ->
            pending.finish()
        }
    }

    companion object {
        const val EXTRA_LOG_ID = "log_id"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
    }
}
