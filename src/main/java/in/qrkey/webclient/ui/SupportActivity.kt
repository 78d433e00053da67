/*
 * Builds a support screen in onCreate: the update banner shared with the status screen, contact
 * buttons, log sharing, and a card showing the app version and device id. Contact actions go
 * through open(), either with a chat link whose pre-filled text carries the device id or with a
 * dialer intent. The manual update check calls render() again from its callback so the result can
 * show.
 */
package `in`.qrkey.webclient.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import `in`.qrkey.webclient.BuildConfig
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.ui.kit.NativeScreen
import `in`.qrkey.webclient.util.LogExport
import `in`.qrkey.webclient.util.MachineId
import `in`.qrkey.webclient.util.UpdateChecker

/**
 * Support and About on one screen: message or call support, share logs,
 * and see this phone's app version and device id.
 */
class SupportActivity : NativeScreen() {
    /**
     * Digits only: the dial action adds the plus sign and the chat link uses it bare.
     */
    companion object { const val PHONE = "915550001234" }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); render() }

    private fun render() {
        setScreen("Support")
        StatusActivity.updateCard(this, ui, body)
        body.addView(ui.title("We're here to help"))
        body.addView(ui.space(6))
        body.addView(ui.body("Message or call QRkey support. Sharing the logs helps us find printing or connection problems quickly."))
        body.addView(ui.space(12))
        body.addView(ui.primary("WhatsApp support · 55500 01234") {
            // Uri.encode escapes the message so its spaces and id stay one query value.
            open(Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://wa.me/$PHONE?text=" + Uri.encode("Hi QRkey support, device id ${MachineId.get(this)}")
            )))
        })
        body.addView(ui.tonal("Call support") {
            // ACTION_DIAL only fills in the dialer; the user still presses call, so no call
            // permission is needed.
            open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$PHONE")))
        })
        body.addView(ui.withIcon(ui.outline("Share logs") { LogExport.share(this) }, R.drawable.ic_info))
        body.addView(ui.small("Logs contain the app version, connection events, printer names and print results. No passwords and no order or customer details."))

        body.addView(ui.section("This phone"))
        val card = ui.card()
        card.addView(ui.text("QRkey Merchant ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", 16f, bold = true))
        val row = ui.row(); row.setPadding(0, ui.dp(8), 0, 0)
        row.addView(ui.small("Device id\n${MachineId.get(this)}"), ui.weight1())
        row.addView(ui.pill("Copy", 0xFFEDEAE3.toInt()) {
            // The safe call skips the copy when no clipboard service is returned.
            val cb = getSystemService(ClipboardManager::class.java)
            // The copied text includes the app version next to the id, so a pasted message
            // identifies both.
            cb?.setPrimaryClip(ClipData.newPlainText("QRkey device id", "QRkey Merchant ${BuildConfig.VERSION_NAME}, device id ${MachineId.get(this)}"))
            toast("Copied")
        })
        card.addView(row)
        body.addView(card)
        body.addView(ui.textButton("Check for updates") {
            // The callback gets null when no newer version is reported; it toasts the outcome and
            // reruns render() on the UI thread so the banner matches.
            UpdateChecker.checkSoon(this, true) { u ->
                runOnUiThread { toast(if (u == null) "You have the latest version" else "Update ${u.versionName} available"); render() }
            }
        })
    }
}
