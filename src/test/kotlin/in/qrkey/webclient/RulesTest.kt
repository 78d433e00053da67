package `in`.qrkey.webclient

import `in`.qrkey.webclient.companion.CompanionStatus
import `in`.qrkey.webclient.mqtt.Backoff
import `in`.qrkey.webclient.mqtt.MqttDetails
import `in`.qrkey.webclient.order.OrderInfo
import `in`.qrkey.webclient.print.EscPosEncoder
import `in`.qrkey.webclient.print.PrintJob
import `in`.qrkey.webclient.print.PrintRouter
import `in`.qrkey.webclient.print.PrintRules
import `in`.qrkey.webclient.print.Route
import `in`.qrkey.webclient.print.SavedPrinter
import `in`.qrkey.webclient.util.TelemetryRules
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: routing, encoding, print ids, broker details, orders, status, telemetry. */
class RulesTest {
    private fun printer(id: String, name: String, printsFor: List<String> = emptyList(), isDefault: Boolean = false) =
        SavedPrinter(id, name, "bluetooth", "AA:BB:CC:DD:EE:$id", isDefault = isDefault, printsFor = printsFor)

    @Test fun routingPrefersAnExactAliasThenAnyCaseThenTheNameThenTheDefault() {
        val kitchen = printer("01", "Kitchen printer", listOf("kitchen"))
        val bar = printer("02", "Bar", listOf("Kitchen"))
        val counter = printer("03", "Counter", isDefault = true)
        val all = listOf(kitchen, bar, counter)
        assertEquals(Route.Saved(bar), PrintRouter.route("direct", "Kitchen", 9100, all))
        assertEquals(Route.Saved(kitchen), PrintRouter.route("usb", "KITCHEN", 9100, all))
        assertEquals(Route.Saved(kitchen), PrintRouter.route("default", "kitchen printer", 9100, listOf(kitchen, counter)))
        assertEquals(Route.Saved(counter), PrintRouter.route("default", "Billing", 9100, all))
        assertEquals(Route.PairedBluetooth("11:22", "Billing"),
            PrintRouter.route("direct", "Billing", 9100, listOf(kitchen)) { if (it == "Billing") "11:22" else null })
        assertEquals(Route.Network("192.168.1.50", 9101), PrintRouter.route("", "192.168.1.50", 9101, all))
        assertEquals(Route.Saved(bar), PrintRouter.route("", "Kitchen", 9100, all))
        assertEquals(Route.Saved(counter), PrintRouter.route("", "", 9100, all))
        assertTrue(PrintRouter.route("network", " ", 9100, all) is Route.Fail)
        assertTrue(PrintRouter.route("other", "x", 9100, all) is Route.Fail)
        assertEquals(Route.Fail("Unknown printer type 'fax'"), PrintRouter.route("fax", "x", 9100, all))
    }

    @Test fun encodingOfTextTablesAndCommands() {
        fun cmds(vararg c: Pair<String, Any?>) = JSONArray().apply { c.forEach { put(JSONObject().put("type", it.first).put("value", it.second ?: JSONObject.NULL)) } }
        assertArrayEquals("ab\n".toByteArray(), EscPosEncoder.encode(cmds("text" to "ab", "model" to 1, "nope" to 2), null))
        // Two cells share a 10-character line.
        assertArrayEquals("a    b    \n".toByteArray(), EscPosEncoder.encode(cmds("table" to JSONArray().put("a").put("b")), 10))
        val custom = JSONObject().put("column", JSONArray()
            .put(JSONObject().put("text", "Tea").put("width", 0.5))
            .put(JSONObject().put("text", "40").put("width", 0.5).put("align", "RIGHT")))
        assertArrayEquals("Tea     40\n".toByteArray(), EscPosEncoder.encode(cmds("tableCustom" to custom), 10))
        assertArrayEquals(byteArrayOf(0x1b, 0x4a, 0x01), EscPosEncoder.encode(cmds("raw" to "1B 4A:01"), null))
        assertArrayEquals(ByteArray(0), EscPosEncoder.encode(cmds("raw" to "1B4"), null))
        assertArrayEquals(byteArrayOf(29, 33, 0x23), EscPosEncoder.encode(cmds("size" to JSONArray().put(2).put(3)), null))
        // A font sets the width of a later rule unless the job pinned it.
        assertEquals(42 + 3 + 1, EscPosEncoder.encode(cmds("font" to "a", "drawline" to null), null).size)
        assertEquals(10 + 3 + 1, EscPosEncoder.encode(cmds("font" to "a", "drawline" to null), 10).size)
        assertArrayEquals("?\n".toByteArray(), EscPosEncoder.encode(cmds("text" to "\u20b9"), null))
        // GS k 73 n: n counts the 2 code set bytes and every data byte that follows.
        val barcode = EscPosEncoder.encode(cmds("barcode" to "Caf\u00e9"), null)
        assertEquals(barcode[9] - 2, barcode.size - 12)
    }

    @Test fun printJobsAndPrintIds() {
        val job = PrintJob.parse(JSONObject().put("printId", 42).put("printerType", " Network ")
            .put("option", JSONObject().put("host", "10.0.0.9").put("port", 70000).put("settings", JSONObject().put("width", "32"))))
        assertEquals("42", job.printId); assertEquals("network", job.printerType)
        assertEquals(9100, job.port); assertEquals(32, job.width)
        val now = 1_789_585_507_000L // the id's first ten digits, in ms
        assertFalse(PrintRules.isLate("1789585507002-269582", now + PrintRules.LATE_AFTER_MS))
        assertTrue(PrintRules.isLate("1789585507002-269582", now + PrintRules.LATE_AFTER_MS + 1))
        assertFalse(PrintRules.isLate("12345-6", now))
        assertNull(PrintRules.queuedAtMs("0000000001"))
        assertEquals(listOf(0..1, 2..3, 4..4), PrintRules.chunkRanges(5, 2))
    }

    @Test fun brokerDetails() {
        val d = MqttDetails.parse(JSONObject().put("host", "wss://broker.example:8443/mqtt")
            .put("settings", JSONObject().put("username", "u").put("password", ""))
            .put("subscribe", JSONArray().put(JSONObject().put("topic", "a")).put("b").put("a"))
            .put("topic", "c"), "machine")!!
        assertEquals(listOf("wss", "broker.example", "8443", "mqtt"), listOf(d.scheme, d.host, d.port.toString(), d.path))
        assertTrue(d.tls && d.websocket)
        assertEquals("machine", d.clientId); assertEquals("u", d.username); assertNull(d.password)
        assertEquals(listOf("a", "b", "c"), d.topics)
        assertEquals(8883, MqttDetails.parse(JSONObject().put("host", "mqtts://b.example"), "m")!!.port)
        assertEquals(1883, MqttDetails.parse(JSONObject().put("host", "b.example").put("port", "0"), "m")!!.port)
        assertNull(MqttDetails.parse(JSONObject().put("host", "ws://"), "m"))
        val json = JSONObject().put("subscribe", JSONArray().put("x"))
        MqttDetails.withExtraTopic(json, "x"); MqttDetails.withExtraTopic(json, "y")
        assertEquals(2, json.getJSONArray("subscribe").length())
    }

    @Test fun ordersFromTheApiAndFromTheMessage() {
        val api = JSONObject().put("order", JSONObject().put("number", 42.0).put("paid", "Due").put("sectionClass", "DINE"))
            .put("items", JSONArray().put(JSONObject().put("name", "Tea").put("options", JSONArray().put("Less sugar").put(JSONObject.NULL)))
                .put(JSONObject().put("qty", 2)).put("x"))
        val o = OrderInfo.fromApi(api, "U", 1)!!
        assertEquals("New order #42", o.title); assertEquals(false, o.paid); assertEquals("dine", o.sectionClass)
        assertEquals(listOf("Tea"), o.items.map { it.name }); assertEquals("1", o.items[0].qty)
        assertEquals("Less sugar", o.items[0].options)
        assertNull(OrderInfo.fromApi(JSONObject().put("success", false).put("order", JSONObject()), "U", 1))
        val m = OrderInfo.fromMqtt(JSONObject().put("orderDetailsId", 7).put("appheading", "First\nsecond"), 1234)
        assertEquals("7", m.orderUniqueId); assertEquals("ORD7", m.number); assertEquals("First", m.title)
        assertEquals("order-1234", OrderInfo.fromMqtt(JSONObject(), 1234).orderUniqueId)
        val plain = OrderInfo.fromMqtt(JSONObject().put("heading", "New online order").put("subheading", "Table 5"), 1)
        assertEquals("New online order" to "Table 5", plain.title to plain.subheading)
    }

    @Test fun companionStatusFeatures() {
        val s = CompanionStatus.Snapshot("3.2.2", "Acme X1", 33, CompanionStatus.Conn.AUTH_FAILED, "d", 0, true, true,
            1, 2, 3, listOf(CompanionStatus.Printer("P", "usb", "00:11", 58, true, null, 0, listOf("Kitchen"))),
            true, true, false, false, false, true, false, false, true, true, null, false)
        val j = CompanionStatus.build(s)
        assertEquals("stopped", j.getJSONObject("connection").getString("state"))
        assertTrue(j.getJSONObject("connection").isNull("lastMessageAt"))
        val p = j.getJSONArray("printers").getJSONObject(0)
        assertEquals("USB · 00:11 · 58 mm · prints for Kitchen", p.getString("detail")); assertTrue(p.isNull("lastResult"))
        val f = (0 until j.getJSONArray("features").length()).map { j.getJSONArray("features").getJSONObject(it) }.associateBy { it.getString("id") }
        assertEquals("action-needed", f.getValue("receiving-orders").getString("state"))
        assertEquals("Open settings", f.getValue("notifications").getString("actionLabel"))
        assertEquals("Allow", f.getValue("order-bubble").getString("actionLabel"))
        assertEquals("on", f.getValue("keep-ringing").getString("state"))
        assertFalse(f.containsKey("local-network") || f.containsKey("oem-autostart"))
        assertEquals("1970-01-01T00:00:01Z", CompanionStatus.iso(1000))
    }

    @Test fun telemetryScrubsSecretsAndRateLimitsEachKind() {
        val jwt = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxMjM0NTY3ODkwIn0.abcdefghijklmnop"
        assertEquals("login [jwt] at https://web.qrkey.in/pos?[Filtered]",
            TelemetryRules.scrub("login $jwt at https://web.qrkey.in/pos?qrkeyAuthKey=secret&x=1"))
        assertEquals("Bearer [Filtered]", TelemetryRules.scrub("Bearer abc.def"))
        assertEquals("https://a.example/p", TelemetryRules.stripUrl("https://a.example/p?k=1#f"))
        val limiter = TelemetryRules.RateLimiter(1000)
        assertTrue(limiter.allow("print-failed", 0)); assertFalse(limiter.allow("print-failed", 999))
        assertTrue(limiter.allow("mqtt-down-10min", 999)); assertTrue(limiter.allow("print-failed", 1000))
    }

    @Test fun reconnectBackoffDoublesWithJitterUpToItsCap() {
        val b = Backoff(random = Random(1))
        val delays = List(8) { b.nextDelayMs() }
        val caps = listOf(1000L, 2000, 4000, 8000, 16000, 30000, 30000, 30000)
        delays.zip(caps).forEach { (d, cap) -> assertTrue("$d of $cap", d in cap / 2..cap) }
        b.reset(); assertEquals(0, b.attempt)
    }
}
