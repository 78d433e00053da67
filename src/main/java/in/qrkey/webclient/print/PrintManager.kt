package `in`.qrkey.webclient.print

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.Stats
import `in`.qrkey.webclient.util.Telemetry
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs print jobs off the main thread, one at a time: routes each job to a printer, encodes it as
 * ESC/POS and writes it, keeping every job in [JobLog]. Callbacks get (success, message).
 */
object PrintManager {
    private val exec = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** print_ids of server jobs already handled, oldest first. */
    private val handled = LinkedHashSet<String>()
    private const val MAX_HANDLED = 500

    /** Printer types that PrintRouter resolves by the printer name in the job's host. */
    private val BY_NAME = setOf("usb", "direct", "serial", "default")

    private class Result(val ok: Boolean, val message: String, val logId: String)

    /** A job from the page. */
    fun submit(context: Context, json: JSONObject, callback: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        exec.execute {
            val r = print(app, json, null)
            callback(r.ok, r.message)
        }
    }

    /** A job from the server: skipped when late, paused or already handled. */
    fun submitFromMqtt(context: Context, json: JSONObject) {
        val app = context.applicationContext
        exec.execute {
            val job = PrintJob.parse(json)
            val log = JobLog(app)
            val id = job.printId
            when {
                id != null && !firstTime(id) -> log.add(JobLog.DUPLICATE, job.host, "", "Already handled (print id $id)")
                PrintRules.isLate(id, System.currentTimeMillis()) ->
                    log.add(JobLog.LATE, job.host, "", "Queued more than 10 minutes ago", json)
                Prefs(app).printingPaused -> log.add(JobLog.PAUSED, job.host, "", "Printing is paused on this phone", json)
                else -> {
                    val r = print(app, json, null, job)
                    if (!r.ok) Notifier.printFailed(app, r.logId, r.message)
                }
            }
        }
    }

    /** Prints the self-test ticket with [lines] on [target]. */
    fun testPrint(context: Context, target: PrintTarget, lines: List<String>, printerId: String?, callback: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        exec.execute {
            val log = JobLog(app)
            val logId = log.add(JobLog.TEST, "Test print", target.label)
            val r = write(app, target, EscPosEncoder.testTicket(lines))
            log.update(logId, JobLog.TEST, error = r.takeIf { !it.ok }?.message)
            if (printerId != null) PrinterStore(app).recordResult(printerId, r.ok, if (r.ok) "Test page printed" else r.message)
            callback(r.ok, r.message)
        }
    }

    /** Prints a logged job again, whatever its age or the pause, and updates its entry. */
    fun reprint(context: Context, logId: String, callback: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        exec.execute {
            val job = JobLog(app).get(logId)?.job
            if (job == null) callback(false, "This job can't be printed again")
            else {
                val r = print(app, JSONObject(job), logId)
                callback(r.ok, r.message)
            }
        }
    }

    /** Sends the cash drawer pulse to [printer]. */
    fun openCashDrawer(context: Context, printer: SavedPrinter, callback: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        exec.execute {
            val pulse = JSONArray().put(JSONObject().put("type", "cashdraw").put("value", 2))
            val r = write(app, PrintTarget.of(printer), EscPosEncoder.encode(pulse, null))
            PrinterStore(app).recordResult(printer.id, r.ok, if (r.ok) "Cash drawer opened" else r.message)
            callback(r.ok, r.message)
        }
    }

    private fun firstTime(printId: String): Boolean = synchronized(handled) {
        if (!handled.add(printId)) return false
        while (handled.size > MAX_HANDLED) handled.remove(handled.first())
        true
    }

    /** Routes and prints [json], logging it under [logId] (a new entry when null). */
    private fun print(app: Context, json: JSONObject, logId: String?, job: PrintJob = PrintJob.parse(json)): Result {
        val log = JobLog(app)
        val store = PrinterStore(app)
        val route = PrintRouter.route(job.printerType, job.host, job.port, store.all()) {
            PrinterDirectory.pairedAddressByName(app, it)
        }
        val saved = (route as? Route.Saved)?.printer
        val target = when (route) {
            is Route.Fail -> null
            is Route.Saved -> PrintTarget.of(route.printer)
            is Route.Network -> PrintTarget.Network(route.host, route.port)
            is Route.PairedBluetooth -> PrintTarget.Bluetooth(route.address, route.name)
        }
        // A job routed by printer name offers that name in Printer detail → Prints for.
        if (job.printerType in BY_NAME && job.host.isNotBlank()) store.rememberName(job.host)
        val printerName = target?.label ?: ""
        val id = logId?.also { log.update(it, JobLog.PRINTING, printerName) }
            ?: log.add(JobLog.PRINTING, job.host, printerName, job = json)

        val r = if (target == null) Result(false, (route as Route.Fail).message, id)
        else write(app, target, EscPosEncoder.encode(job.data, job.width ?: saved?.chars))
        if (r.ok) {
            log.update(id, JobLog.PRINTED, printerName)
            Stats.printed(app)
            if (job.showAlert && job.alertMessage.isNotBlank()) {
                main.post { Toast.makeText(app, job.alertMessage, Toast.LENGTH_LONG).show() }
            }
        } else {
            log.update(id, JobLog.FAILED, printerName, r.message)
            Stats.failed(app)
            Telemetry.warn(Telemetry.KIND_PRINT_FAILED, "Print failed: ${r.message}",
                mapOf("route" to route.javaClass.simpleName.lowercase()))
        }
        if (saved != null) store.recordResult(saved.id, r.ok, if (r.ok) "Printed" else r.message)
        return Result(r.ok, r.message, id)
    }

    private fun write(app: Context, target: PrintTarget, bytes: ByteArray): Result = try {
        Transports.write(app, target, bytes)
        Result(true, "Printed on ${target.label}", "")
    } catch (e: Exception) {
        Result(false, e.message ?: e.javaClass.simpleName, "")
    }
}
