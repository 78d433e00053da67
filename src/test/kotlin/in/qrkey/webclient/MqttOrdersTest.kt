/*
 * Runs an end-to-end check against a real mosquitto process. The test picks a free port, starts
 * the broker on it and waits until it accepts TCP connections, then has the page ask the app over
 * the bridge to connect. A separate HiveMQ client publishes an order, and the test waits for the
 * notification, the page event and today's order count. After each test, MqttManager is stopped
 * before the broker is destroyed.
 */
package `in`.qrkey.webclient

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import `in`.qrkey.webclient.mqtt.MqttManager
import `in`.qrkey.webclient.util.Stats
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page connects the app to a local broker (Debian's mosquitto); an order published there reaches the phone. */
@RunWith(RobolectricTestRunner::class)
class MqttOrdersTest {
    /**
     * A socket bound to port 0 gets a free port and is closed at once, so mosquitto can bind that
     * port.
     */
    private val port = ServerSocket(0).run { localPort.also { close() } }
    private lateinit var broker: Process

    @Before fun startBroker() {
        broker = ProcessBuilder("/usr/sbin/mosquitto", "-p", "$port").redirectErrorStream(true).start()
        // Connect attempts with a 200 ms timeout repeat until one succeeds, which shows the broker
        // is listening.
        waitFor("the broker") { runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess }
    }

    @After fun stopBroker() {
        MqttManager.stop()
        broker.destroy()
    }

    @Test fun anOrderPublishedOnTheBrokerReachesThePageAndNotifies() {
        Host.prepare()
        val app = RuntimeEnvironment.getApplication()
        // Notification permission is granted, so the order notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = PageProxy()
        val details = JSONObject().put("host", "127.0.0.1").put("port", port).put("clientId", "qrkey-test")
            .put("topic", "outlet-1-customer-order-placed")
        // The page's send message on the connect-mqtt channel carries the broker details.
        page.send(main, JSONObject().put("k", "send").put("channel", "connect-mqtt").put("arg", details))
        waitFor("the connection") { page.reply("connect-mqtt-reply") != null }
        // The reply's data is "connected" once the app's client is up.
        assertEquals("connected", (page.reply("connect-mqtt-reply") as JSONObject).getString("data"))
        assertEquals(MqttManager.State.CONNECTED, MqttManager.state)

        val order = JSONObject().put("orderUniqueId", "M1").put("heading", "New online order")
            .put("subheading", "Table 2").put("appheading", "New order from the web")
        // A second client with its own identifier publishes the order. At QoS 1, the broker
        // acknowledges the publish before the disconnect.
        MqttClient.builder().useMqttVersion3().serverHost("127.0.0.1").serverPort(port).identifier("pos-server")
            .buildBlocking().run {
                connect()
                publishWith().topic("outlet-1-customer-order-placed").qos(MqttQos.AT_LEAST_ONCE)
                    .payload(order.toString().toByteArray()).send()
                disconnect()
            }

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the order's notification") {
            nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "New order from the web" }
        }
        waitFor("the page's event") { page.reply("mqtt-message") != null }
        // Exactly one order is counted for today.
        assertEquals(1, Stats.today(app).orders)
    }
}
