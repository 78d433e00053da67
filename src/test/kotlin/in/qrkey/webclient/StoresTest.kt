package `in`.qrkey.webclient

import `in`.qrkey.webclient.mqtt.MessageRouter
import `in`.qrkey.webclient.print.JobLog
import `in`.qrkey.webclient.print.PrinterStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the app keeps: the printer registry, the job log, and how MQTT payloads are read. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun theRegistryKeepsExactlyOneDefault() {
        val store = PrinterStore(app)
        val a = store.add("A", "network", "10.0.0.1")
        val b = store.add("B", "bluetooth", "aa:bb")
        assertEquals(a.id, store.add("A again", "network", "10.0.0.1").id)
        assertEquals(b.id, store.add("B again", "bluetooth", "AA:BB").id)
        assertEquals(listOf(true, false), store.all().map { it.isDefault })
        store.setDefault(b.id)
        assertEquals(listOf(false, true), store.all().map { it.isDefault })
        store.delete(b.id)
        assertEquals(listOf(a.id to true), store.all().map { it.id to it.isDefault })
    }

    @Test fun legacySettingsBecomePrintersOnce() {
        app.getSharedPreferences("qrkey_prefs", 0).edit()
            .putString("default_bluetooth_address", "00:11:22:33:44:55")
            .putString("printer_mappings", JSONObject().put("Kitchen", "66:77:88:99:AA:BB").put("Bar", "00:11:22:33:44:55").toString())
            .commit()
        val printers = PrinterStore(app).all()
        assertEquals(2, printers.size)
        val default = printers.single { it.isDefault }
        assertEquals("00:11:22:33:44:55", default.address)
        assertEquals(listOf("Bar"), default.printsFor)
        assertEquals(listOf("Kitchen"), printers.single { !it.isDefault }.printsFor)
        PrinterStore(app).delete(default.id)
        assertEquals(1, PrinterStore(app).all().size)
    }

    @Test fun theJobLogKeepsTheNewestAndTheJobOnlyWhileItCanBePrintedAgain() {
        val log = JobLog(app)
        val job = JSONObject().put("data", JSONArray())
        val first = log.add(JobLog.PRINTING, "Kitchen", "P", job = job)
        repeat(JobLog.MAX) { log.add(JobLog.TEST, "t", "P") }
        assertNull(log.get(first))
        val id = log.add(JobLog.PRINTING, "Kitchen", "P", job = job)
        log.update(id, JobLog.FAILED, error = "Could not reach the printer")
        assertTrue(log.get(id)!!.canPrintAgain)
        log.update(id, JobLog.PRINTED)
        log.get(id)!!.run { assertFalse(canPrintAgain); assertNull(this.job); assertNull(error) }
        assertEquals(JobLog.MAX, log.list().size)
    }

    @Test fun payloadsAreParsedOnlyWhenWholeJson() {
        assertEquals(JSONObject::class.java, MessageRouter.parsePayload(" {\"a\":1} ")::class.java)
        assertEquals(JSONArray::class.java, MessageRouter.parsePayload("[1]")::class.java)
        assertEquals("{} x", MessageRouter.parsePayload("{} x"))
        assertEquals("42", MessageRouter.parsePayload("42"))
    }
}
