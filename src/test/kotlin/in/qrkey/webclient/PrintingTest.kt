package `in`.qrkey.webclient

import android.app.NotificationManager
import android.content.Intent
import `in`.qrkey.webclient.print.EscPosEncoder
import `in`.qrkey.webclient.print.JobLog
import `in`.qrkey.webclient.print.PrintManager
import `in`.qrkey.webclient.print.PrintRouter
import `in`.qrkey.webclient.print.PrinterStore
import `in`.qrkey.webclient.print.Route
import `in`.qrkey.webclient.ui.PrinterDetailActivity
import `in`.qrkey.webclient.ui.PrintersActivity
import `in`.qrkey.webclient.util.Prefs
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A TCP listener on 127.0.0.1 standing for a network receipt printer: it keeps what each job sent. */
class FakePrinter(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 10, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    val jobs = CopyOnWriteArrayList<ByteArray>()

    init {
        Thread {
            while (!server.isClosed) {
                try {
                    server.accept().use { s -> jobs += ByteArrayOutputStream().also { s.getInputStream().copyTo(it) }.toByteArray() }
                } catch (e: Exception) { }
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = server.close()
}

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val printer = FakePrinter()

    @Before fun host() = Host.prepare()
    @After fun stop() = printer.close()

    private val commands = JSONArray()
        .put(JSONObject().put("type", "text").put("value", "Table 4"))
        .put(JSONObject().put("type", "table").put("value", JSONArray().put("2 x Tea").put("40.00")))
        .put(JSONObject().put("type", "cut"))

    private fun job(printId: String? = null, type: String = "network", host: String = "127.0.0.1") = JSONObject()
        .put("printId", printId).put("printerType", type)
        .put("option", JSONObject().put("host", host).put("port", printer.port))
        .put("data", commands)

    private fun log() = JobLog(app).list()

    @Test fun aPageJobReachesThePrinterAsTheEncodersBytesAndThePageGetsSuccess() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = PageProxy()
        page.send(main, JSONObject().put("k", "send").put("channel", "printContent").put("arg", job()))
        waitFor("the page's reply") { page.reply("printContentResponse") != null && printer.jobs.size == 1 }
        val reply = page.reply("printContentResponse") as JSONObject
        assertTrue(reply.toString(), reply.getBoolean("success"))
        assertArrayEquals(EscPosEncoder.encode(commands, null), printer.jobs.single())
        assertEquals(JobLog.PRINTED, log().first().status)
    }

    @Test fun aJobForANameNoPrinterHandlesFailsWithTheRoutersMessage() {
        var result: Pair<Boolean, String>? = null
        PrintManager.submit(app, job(type = "direct", host = "Kitchen")) { ok, msg -> result = ok to msg }
        waitFor("the result") { result != null }
        assertEquals(false to (PrintRouter.route("direct", "Kitchen", 9100, emptyList()) as Route.Fail).message, result)
        assertEquals(listOf("Kitchen"), PrinterStore(app).seenNames())
        assertEquals(JobLog.FAILED, log().first().status)
    }

    @Test fun aServerJobPrintsOnceAndItsRepeatIsADuplicate() {
        val id = "${System.currentTimeMillis()}-1"
        PrintManager.submitFromMqtt(app, job(id))
        PrintManager.submitFromMqtt(app, job(id))
        waitFor("both jobs logged") { log().size == 2 && log().none { it.status == JobLog.PRINTING } }
        assertEquals(listOf(JobLog.DUPLICATE, JobLog.PRINTED), log().map { it.status })
        waitFor("the printed job") { printer.jobs.size == 1 }
        // A job queued more than ten minutes ago is kept, not printed.
        PrintManager.submitFromMqtt(app, job("${System.currentTimeMillis() - 11 * 60_000}-2"))
        waitFor("the late job") { log().first().status == JobLog.LATE }
    }

    @Test fun aPausedServerJobIsKeptAndPrintAgainPrintsIt() {
        Prefs(app).printingPaused = true
        PrintManager.submitFromMqtt(app, job("${System.currentTimeMillis()}-3"))
        waitFor("the paused job") { log().firstOrNull()?.status == JobLog.PAUSED }
        assertTrue(printer.jobs.isEmpty())
        val printers = Robolectric.buildActivity(PrintersActivity::class.java).setup().get()
        printers.tap("Print again")
        waitFor("the reprint") { log().first().status == JobLog.PRINTED && printer.jobs.size == 1 }
    }

    @Test fun aFailedServerJobsRetryPrintsItOnceThePrinterAnswers() {
        val port = printer.port
        printer.close()
        val job = JSONObject().put("printId", "${System.currentTimeMillis()}-4").put("printerType", "network")
            .put("option", JSONObject().put("host", "127.0.0.1").put("port", port)).put("data", commands)
        PrintManager.submitFromMqtt(app, job)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun failure() = nm.allNotifications.singleOrNull { it.extras.getString("android.title") == "Print failed" }
        waitFor("the failure's notification") { failure() != null }
        val failed = failure()!!
        assertEquals(JobLog.FAILED, log().first().status)
        FakePrinter(port).use { back ->
            shadowOf(failed.actions.single { it.title == "Retry" }.actionIntent).savedIntent.let { app.sendBroadcast(it) }
            waitFor("the retry") { log().first().status == JobLog.PRINTED && back.jobs.size == 1 }
        }
    }

    @Test fun printersListsPrintersAndRecentJobsAndDetailTestsAndOpensTheDrawer() {
        val p = PrinterStore(app).add("Counter", "network", "127.0.0.1", printer.port)
        PrintManager.submit(app, job()) { _, _ -> }
        waitFor("the job") { log().firstOrNull()?.status == JobLog.PRINTED && printer.jobs.size == 1 }
        val list = Robolectric.buildActivity(PrintersActivity::class.java).setup().get()
        assertTrue(list.texts().toString(), list.texts().containsAll(listOf("Counter", "Default", "Printed · 127.0.0.1 · 127.0.0.1:${printer.port}")))
        list.tap("Counter")
        val detailIntent = shadowOf(list).nextStartedActivity
        val detail = Robolectric.buildActivity(PrinterDetailActivity::class.java, detailIntent).setup().get()
        detail.tap("58 mm · 32 chars")
        detail.tap("Test print")
        waitFor("the test page") { printer.jobs.size == 2 }
        assertTrue(String(printer.jobs[1], Charsets.ISO_8859_1).contains("Paper : 58 mm (32 chars)"))
        detail.tap("Open cash drawer")
        waitFor("the drawer pulse") { printer.jobs.size == 3 && PrinterStore(app).get(p.id)!!.lastMessage == "Cash drawer opened" }
        assertArrayEquals(byteArrayOf(27, 112, 0, 25, 250.toByte()), printer.jobs[2])
        assertEquals(true, PrinterStore(app).get(p.id)!!.lastOk)
    }
}
