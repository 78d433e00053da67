/*
 * Robolectric tests of what incoming messages do. Order messages routed through MessageRouter ring
 * AlertPlayer and post order_alerts notifications, and show the overlay bubble while the app is in
 * the background. Machine notifications become a notification, a popup link or a dialog. The order
 * service's notification shows MqttManager's state and carries a Stop action. The alert settings
 * screen writes the Prefs that AlertPlayer reads. Results are read from the shadow
 * NotificationManager and WindowManager.
 */
package `in`.qrkey.webclient

import android.app.Notification
import android.app.NotificationManager
import android.view.WindowManager
import android.widget.TextView
import `in`.qrkey.webclient.bubble.OrderBubble
import `in`.qrkey.webclient.mqtt.MessageRouter
import `in`.qrkey.webclient.mqtt.MqttManager
import `in`.qrkey.webclient.mqtt.OrderConnectionService
import `in`.qrkey.webclient.notify.AlertPlayer
import `in`.qrkey.webclient.ui.AlertSettingsActivity
import `in`.qrkey.webclient.ui.PopupActivity
import `in`.qrkey.webclient.util.Prefs
import stubs.OrderApiStub
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    /**
     * These are getters, so every use reads the current application and its shadow notification
     * manager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun host() = Host.prepare()

    /**
     * Matches on title only; returns null when no posted notification has that title.
     */
    private fun notification(title: String): Notification? =
        nm.allNotifications.lastOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    private fun order(id: String) = JSONObject().put("orderUniqueId", id).put("orderDetailsId", "77")
        .put("heading", "New online order").put("subheading", "Table 5").put("appheading", "New order from Swiggy")

    @Test fun anOrderRingsAndNotifiesOnceAndTheFullOrderUpdatesIt() {
        val api = OrderApiStub(0)
        // The stub knows only U1, with a full order body; U0 stays unknown to it.
        api.put("U1", """{"order":{"number":"77","section":"Dine-in","table":"5","total":"250.00","paid":true},
            "items":[{"name":"Masala tea","qty":2}]}""")
        File(app.getExternalFilesDir(null), "debug-order-api.txt").writeText(api.baseUrl())
        try {
            // Not known to the order API: the short card from the message stays.
            MessageRouter.onMessage(app, "outlet-1-customer-order-placed", order("U0").toString().toByteArray())
            idle()
            assertTrue(AlertPlayer.ringing)
            // The short card uses the message's appheading as its title and its subheading as its
            // text.
            assertEquals("Table 5", notification("New order from Swiggy")!!.extras.getString(Notification.EXTRA_TEXT))
            MessageRouter.onMessage(app, "outlet-1-customer-order-placed", order("U1").toString().toByteArray())
            // Once the full U1 order arrives, its notification title carries the order number from
            // the API body.
            waitFor("the full order") { notification("New order #77") != null }
            val full = notification("New order #77")!!.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
            assertTrue(full, full.contains("2 × Masala tea") && full.contains("Total 250.00 · Paid"))
            // There is one order_alerts notification per order id: the full order replaced U1's
            // card instead of adding a third.
            assertEquals(2, nm.allNotifications.count { it.channelId == "order_alerts" })

            val stop = notification("New order #77")!!.actions.single { it.title == "Stop ringing" }
            // The action's PendingIntent is unwrapped to its saved intent and broadcast, as
            // tapping "Stop ringing" would do.
            app.sendBroadcast(shadowOf(stop.actionIntent).savedIntent)
            idle()
            assertFalse(AlertPlayer.ringing)
            // U1 is sent again after it was already notified, and the player stays silent.
            MessageRouter.onMessage(app, "outlet-1-customer-order-placed", order("U1").toString().toByteArray())
            idle()
            assertFalse("a repeat rings again", AlertPlayer.ringing)
        } finally {
            api.stop()
        }
    }

    @Test fun inTheBackgroundTheOrderShowsOnTheBubble() {
        // Overlay permission is granted, so the bubble can be added through the window manager.
        ShadowSettings.setCanDrawOverlays(true)
        AppState.startedActivities = 0 // the app is in the background
        OrderBubble.onAppForeground(app, false)
        Prefs(app).bubbleEnabled = true
        OrderBubble.onServiceStarted(app)
        MessageRouter.onMessage(app, "outlet-1-customer-order-placed", order("U2").toString().toByteArray())
        idle()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // single requires exactly one overlay view; its text starts with the order's appheading.
        val bubble = wm.views.single() as TextView
        assertTrue(bubble.text.toString(), bubble.text.startsWith("New order from Swiggy"))
        OrderBubble.onAppForeground(app, true)
        idle()
        // Coming to the foreground removes the bubble.
        assertTrue(wm.views.isEmpty())
    }

    @Test fun machineNotificationsShowANotificationAMessageOrAPopup() {
        // Each message is routed on the machine-notification topic, then the test idles so its
        // effects are visible.
        fun send(o: JSONObject) = MessageRouter.onMessage(app, "client-machine-notification", o.toString().toByteArray()).also { idle() }
        send(JSONObject().put("title", "Stock low").put("type", "notification").put("message", "Milk"))
        assertEquals("Milk", notification("Stock low")!!.extras.getString(Notification.EXTRA_TEXT))
        // The popup type posts a notification whose tap opens PopupActivity with the url as an
        // extra.
        send(JSONObject().put("title", "Offer").put("type", "popup").put("url", "https://beta-web.qrkey.in/offer"))
        val popup = shadowOf(notification("Offer")!!.contentIntent).savedIntent
        assertEquals(PopupActivity::class.java.name, popup.component!!.className)
        assertEquals("https://beta-web.qrkey.in/offer", popup.getStringExtra("url"))

        // With MainActivity up, the message type shows as a dialog, and no notification with its
        // title is posted.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        send(JSONObject().put("title", "Closing soon").put("type", "message").put("message", "Kitchen closes at 11"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, notification("Closing soon"))
    }

    @Test fun theReceivingOrdersNotificationShowsTheStateAndItsStopStopsReceiving() {
        // Binding port 0 and closing at once frees a port that nothing listens on; the test only
        // needs the state to leave STOPPED.
        val closed = ServerSocket(0).run { localPort.also { close() } }
        MqttManager.saveDetails(app, JSONObject().put("host", "127.0.0.1").put("port", closed).put("topic", "outlet-1-customer-order-placed"))
        Prefs(app).wantOrders = true
        val service = Robolectric.buildService(OrderConnectionService::class.java).create().startCommand(0, 1).get()
        waitFor("the connection state") { MqttManager.state != MqttManager.State.STOPPED }
        val told = java.util.concurrent.CopyOnWriteArrayList<MqttManager.State>()
        // The listener is added after connecting has begun, so told holds only later states, and
        // the last of them must be STOPPED.
        MqttManager.addStateListener { told += it }
        // Notification id 1 is the service's "Receiving orders" notification, whose text is the
        // current state's label.
        val n = nm.getNotification(1)
        assertEquals("Receiving orders", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MqttManager.state.label, n.extras.getString(Notification.EXTRA_TEXT))
        // The Stop action's intent is handed straight to onStartCommand, as the system would
        // deliver it.
        service.onStartCommand(shadowOf(n.actions.single { it.title == "Stop" }.actionIntent).savedIntent, 0, 2)
        assertFalse(Prefs(app).wantOrders)
        assertEquals(MqttManager.State.STOPPED, MqttManager.state)
        idle()
        assertEquals(MqttManager.State.STOPPED, told.last())
        // Stopping also clears the saved broker details.
        assertEquals(null, MqttManager.loadDetailsJson(app))
    }

    @Test fun alertSettingsChangeWhatThePlayerPlays() {
        val screen = Robolectric.buildActivity(AlertSettingsActivity::class.java).setup().get()
        screen.tap("Class bell")
        assertEquals("class_bell", Prefs(app).alertSound)
        screen.tap("Keep ringing")
        assertTrue(Prefs(app).repeatRing)
        screen.tap("20 s")
        assertEquals(20, Prefs(app).repeatEverySec)
        val raw = app.resources.getIdentifier("class_bell", "raw", app.packageName)
        // The chosen sound resolves to an android.resource URI for the raw resource named after
        // the alertSound value.
        assertEquals("android.resource://${app.packageName}/$raw", AlertPlayer.soundUri(app, Prefs(app).alertSound).toString())
    }
}
