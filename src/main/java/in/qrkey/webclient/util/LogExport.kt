/*
 * Builds one plain-text report and offers it through a share chooser. The report holds the app
 * version, the device, EventLog's connection and app entries, each printer's last result and the
 * print job log. It is written to a fixed cache file, so each call replaces the previous report.
 */
package `in`.qrkey.webclient.util

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import `in`.qrkey.webclient.BuildConfig
import `in`.qrkey.webclient.companion.Companion
import `in`.qrkey.webclient.print.JobLog
import `in`.qrkey.webclient.print.PrinterStore
import java.io.File

/** Shares the app's logs as a text file through the FileProvider. */
object LogExport {
    fun share(activity: Activity) {
        // mkdirs covers the first run, when the logs folder does not exist yet.
        val dir = File(activity.cacheDir, "logs").apply { mkdirs() }
        val file = File(dir, "qrkey-logs.txt")
        // Printer names and print results only: a job's payload holds order details, so it stays out.
        val printers = PrinterStore(activity).all().joinToString("\n") { p ->
            "${p.name} · ${p.type} ${p.addressLabel} · " + if (p.lastAt > 0)
                // A used printer's line goes through EventLog.format with one (time, text) pair,
                // so its time prints like the event lines. For example, lastOk true with the
                // message "Test page printed" gives "OK · Test page printed", and lastOk false or
                // null gives "Failed".
                EventLog.format(listOf(p.lastAt to listOfNotNull(if (p.lastOk == true) "OK" else "Failed", p.lastMessage).joinToString(" · ")))
            else "Not used yet"
        }
        // Blank parts are dropped, so no empty separators appear between the status label, POS
        // name, printer and error.
        val jobs = JobLog(activity).list().map { e ->
            e.at to listOfNotNull(JobLog.label(e.status), e.posName, e.printerName, e.error).filter { it.isNotBlank() }.joinToString(" · ")
        }
        file.writeText(
            "QRkey Merchant ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
                "Device: ${Companion.device()} · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n" +
                "Device id: ${MachineId.get(activity)}\n\n" +
                "== Connection ==\n" + EventLog.format(EventLog.connectionEntries()) + "\n\n" +
                "== App ==\n" + EventLog.format(EventLog.appEntries()) + "\n\n" +
                "== Printers ==\n" + printers + "\n\n" +
                "== Print jobs ==\n" + EventLog.format(jobs) + "\n",
        )
        // The authority must be the package name plus ".fileprovider" to match the declared
        // provider; getUriForFile throws for a file outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "QRkey Merchant logs")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read-permission flag lets the chosen app open the URI without access to the cache
        // directory.
        activity.startActivity(Intent.createChooser(send, "Share logs"))
    }
}
