package `in`.qrkey.webclient.bubble

import android.content.Context
import `in`.qrkey.webclient.AppState
import `in`.qrkey.webclient.notify.AlertPlayer
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.order.OrderFetcher
import `in`.qrkey.webclient.order.OrderInfo
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.Stats
import org.json.JSONObject

// Handles a newly placed order: dedup, stats, ring, notify, bubble, and
// finally fetch the full order to refresh what is on screen.
object OrderAlerts {

    // Recently seen order ids, oldest first, used to drop duplicates.
    private val seen = LinkedHashSet<String>()
    /**
     * LinkedHashSet keeps insertion order, so removing first() always evicts the oldest id. Once
     * more than 300 ids have arrived, an evicted id would alert again.
     */
    private const val MAX_SEEN = 300

    /**
     * Returns true only when the id was not already present. The lock means two deliveries of the
     * same id cannot both pass. A repeated id does not move to the newest position.
     */
    internal fun firstTime(id: String): Boolean {
        synchronized(seen) {
            if (seen.add(id)) {
                while (seen.size > MAX_SEEN) seen.remove(seen.first())
                return true
            }
        }
        return false
    }

    fun onOrderPlaced(context: Context, payload: JSONObject) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val info = OrderInfo.fromMqtt(payload, now)

        // Only the first delivery of an order id is handled.
        if (!firstTime(info.orderUniqueId)) return

        // The order is counted and lastOrderAt is set even when the payload raises no alert below.
        Stats.order(app)
        Prefs(app).lastOrderAt = now

        // Payloads without a heading and subheading raise no alert.
        if (payload.optString("heading").isEmpty() ||
            payload.optString("subheading").isEmpty()) return

        val foreground = AppState.isForeground
        val canBubble = !foreground && OrderBubble.usable(app)

        EventLog.app(
            "New order ${info.number ?: ""} → " +
                if (foreground) "app in front" else if (canBubble) "bubble" else "notification"
        )

        // Ring, notify and show the bubble before fetching the full order.
        if (!foreground) AlertPlayer.ringForOrder(app)
        // The notification is silent while the app is in front or the bubble shows. With no bubble
        // in the background it may sound alongside the ring.
        Notifier.newOrder(app, info, silent = foreground || canBubble)
        if (canBubble) OrderBubble.onOrder(app, info)

        // canBubble and foreground are captured before the fetch, so a change of state meanwhile
        // is not seen. A null result leaves the first notification as it was.
        OrderFetcher.fetch(app, info.orderUniqueId, now) { full ->
            if (full == null) return@fetch
            // Keep heading, subheading and url from the incoming payload.
            val merged = full.copy(
                heading = info.heading,
                subheading = info.subheading,
                url = info.url,
            )
            if (canBubble) OrderBubble.updateOrder(merged)
            Notifier.newOrder(app, merged, silent = foreground || canBubble)
        }
    }
}
