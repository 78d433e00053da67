package `in`.qrkey.webclient.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import `in`.qrkey.webclient.MainActivity
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.mqtt.OrderConnectionService
import `in`.qrkey.webclient.order.OrderInfo
import `in`.qrkey.webclient.order.OrderUrls
import `in`.qrkey.webclient.print.PrintRetryReceiver
import `in`.qrkey.webclient.ui.PopupActivity
import `in`.qrkey.webclient.ui.StatusActivity
import java.util.concurrent.atomic.AtomicInteger

/** The app's notifications: new orders, messages, the receiving-orders status and print failures. */
object Notifier {
    const val CHANNEL_ORDERS = "order_alerts"
    const val CHANNEL_ALERTS = "alerts"
    const val CHANNEL_PRINTING = "printing"

    private const val RECONNECT_ID = 2
    private val nextId = AtomicInteger(1000)
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        fun channel(id: String, name: Int, desc: Int, importance: Int) =
            NotificationChannel(id, context.getString(name), importance).apply { description = context.getString(desc) }
        nm.createNotificationChannels(listOf(
            channel(CHANNEL_ORDERS, R.string.channel_orders, R.string.channel_orders_desc, NotificationManager.IMPORTANCE_HIGH),
            channel(CHANNEL_ALERTS, R.string.channel_alerts, R.string.channel_alerts_desc, NotificationManager.IMPORTANCE_DEFAULT),
            channel(CHANNEL_PRINTING, R.string.channel_printing, R.string.channel_printing_desc, NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    /** One notification per order id; the full order replaces the short one. */
    fun newOrder(context: Context, info: OrderInfo, silent: Boolean) {
        val lines = if (info.fallback) listOfNotNull(info.subheading) else listOf(
            listOfNotNull(info.heading, info.section, info.table?.let { "Table $it" }),
            listOfNotNull(info.subheading),
            info.items.map { "${it.qty} × ${it.name}" },
            listOfNotNull(info.total?.let { "Total $it" }, info.paid?.let { if (it) "Paid" else "Unpaid" }),
        ).map { it.joinToString(" · ") }.filter { it.isNotBlank() }
        val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        (info.url ?: info.posUrl)?.let { open.putExtra(MainActivity.EXTRA_OPEN_URL, OrderUrls.withUi2(it)) }
        val id = info.orderUniqueId.hashCode()
        val stop = PendingIntent.getBroadcast(context, 0,
            Intent(context, AlertActionReceiver::class.java).setAction(AlertActionReceiver.ACTION_STOP), FLAGS)
        val n = builder(context, CHANNEL_ORDERS, info.title, lines.firstOrNull())
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(info.receivedAt)
            .setSilent(silent)
            .setContentIntent(PendingIntent.getActivity(context, id, open, FLAGS))
            .addAction(0, "Stop ringing", stop)
            .build()
        post(context, id, n)
    }

    fun message(context: Context, title: String, message: String, subtitle: String) {
        val text = listOf(message, subtitle).filter { it.isNotBlank() }.joinToString("\n\n")
        post(context, nextId.incrementAndGet(), builder(context, CHANNEL_ALERTS, title, text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(activity(context, Intent(context, MainActivity::class.java)))
            .build())
    }

    fun popup(context: Context, title: String, url: String) {
        val open = Intent(context, PopupActivity::class.java).putExtra("url", url).putExtra("title", title)
        post(context, nextId.incrementAndGet(), builder(context, CHANNEL_ALERTS, title, "Tap to open")
            .setContentIntent(activity(context, open))
            .build())
    }

    /** The ongoing receiving-orders notification of OrderConnectionService. */
    fun serviceNotification(context: Context, status: String, lastMessageAt: Long): Notification {
        val stop = PendingIntent.getService(context, 1,
            Intent(context, OrderConnectionService::class.java).setAction(OrderConnectionService.ACTION_STOP), FLAGS)
        return builder(context, CHANNEL_ALERTS, "Receiving orders", status)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(lastMessageAt > 0)
            .setWhen(lastMessageAt)
            .setAutoCancel(false)
            .setContentIntent(activity(context, Intent(context, StatusActivity::class.java)))
            .addAction(0, "Stop", stop)
            .build()
    }

    fun reconnectNeeded(context: Context) {
        val open = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_RELOAD, true)
        post(context, RECONNECT_ID, builder(context, CHANNEL_ALERTS, "Orders stopped",
            "The login for orders expired. Tap to open QRkey and reconnect.")
            .setContentIntent(activity(context, open))
            .build())
    }

    fun cancelReconnect(context: Context) {
        NotificationManagerCompat.from(context).cancel(RECONNECT_ID)
    }

    /** A server print job failed: Retry reprints the logged job. */
    fun printFailed(context: Context, logId: String, message: String) {
        val id = logId.hashCode()
        val retry = PendingIntent.getBroadcast(context, id, Intent(context, PrintRetryReceiver::class.java)
            .putExtra(PrintRetryReceiver.EXTRA_LOG_ID, logId)
            .putExtra(PrintRetryReceiver.EXTRA_NOTIFICATION_ID, id), FLAGS)
        post(context, id, builder(context, CHANNEL_PRINTING, "Print failed", message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .addAction(0, "Retry", retry)
            .build())
    }

    fun post(context: Context, id: Int, notification: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            // Notifications not allowed: nothing to show.
        }
    }

    private fun builder(context: Context, channel: String, title: String, text: String?) =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_qrkey)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)

    private fun activity(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, nextId.incrementAndGet(), intent, FLAGS)
}
