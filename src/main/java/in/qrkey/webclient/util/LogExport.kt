package `in`.qrkey.webclient.util

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import `in`.qrkey.webclient.companion.Companion
import java.io.File

/** Shares the app's logs as a text file through the FileProvider. */
object LogExport {
    fun share(activity: Activity) {
        val dir = File(activity.cacheDir, "logs").apply { mkdirs() }
        val file = File(dir, "qrkey-logs.txt")
        file.writeText(
            "QRkey Merchant 3.2.2 (5)\n" +
                "Device: ${Companion.device()} · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n" +
                "Device id: ${MachineId.get(activity)}\n\n" +
                "== Connection ==\n" + EventLog.format(EventLog.connectionEntries()) + "\n\n" +
                "== App ==\n" + EventLog.format(EventLog.appEntries()) + "\n",
        )
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "QRkey Merchant logs")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, "Share logs"))
    }
}
