package `in`.qrkey.webclient.ui

import android.content.Context
import android.content.Intent
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.print.JobLog
import `in`.qrkey.webclient.print.PrintManager
import `in`.qrkey.webclient.print.PrinterStore
import `in`.qrkey.webclient.ui.kit.NativeScreen
import `in`.qrkey.webclient.ui.kit.relativeTime

/** The saved printers, Add printer, and the recent print jobs with Print again. */
class PrintersActivity : NativeScreen() {

    override fun onResume() { super.onResume(); render() }

    private fun render() {
        setScreen("Printers", if (intent.getBooleanExtra(EXTRA_FROM_WELCOME, false)) Nav.CLOSE else Nav.BACK)

        body.addView(ui.section("On this phone"))
        val card = ui.card(8)
        val printers = PrinterStore(this).all()
        if (printers.isEmpty()) card.addView(ui.body("No printer added yet.").apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) })
        for (p in printers) {
            val icon = when (p.type) { "network" -> R.drawable.ic_wifi; "usb" -> R.drawable.ic_usb; else -> R.drawable.ic_bluetooth }
            val last = if (p.lastAt > 0) "${if (p.lastOk == true) "OK" else "Failed"} · ${relativeTime(p.lastAt)}" else "Not used yet"
            card.addView(ui.listRow(icon, p.name, "${p.addressLabel} · $last", if (p.isDefault) ui.badge("Default") else null) {
                startActivity(Intent(this, PrinterDetailActivity::class.java).putExtra(PrinterDetailActivity.EXTRA_ID, p.id))
            }.apply { setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6)) })
        }
        body.addView(card)
        body.addView(ui.withIcon(ui.primary("Add printer") {
            startActivity(Intent(this, AddPrinterActivity::class.java))
        }, R.drawable.ic_add))

        body.addView(ui.section("Recent jobs"))
        val jobs = ui.card(8)
        val entries = JobLog(this).list()
        if (entries.isEmpty()) jobs.addView(ui.body("No print jobs yet.").apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) })
        for (e in entries) {
            val title = listOf(JobLog.label(e.status), e.posName, e.printerName).filter { it.isNotBlank() }.joinToString(" · ")
            val sub = listOfNotNull(relativeTime(e.at), e.error).joinToString(" · ")
            val again = if (e.canPrintAgain) ui.pill("Print again") {
                toast("Printing…")
                PrintManager.reprint(this, e.id) { ok, msg -> runOnUiThread { toast(if (ok) "Printed" else msg); render() } }
            } else null
            jobs.addView(ui.listRow(null, title, sub, again).apply { setPadding(ui.dp(8), ui.dp(4), ui.dp(4), ui.dp(4)) })
        }
        body.addView(jobs)
    }

    companion object {
        const val EXTRA_FROM_WELCOME = "from_welcome"

        fun open(context: Context) {
            context.startActivity(Intent(context, PrintersActivity::class.java))
        }
    }
}
