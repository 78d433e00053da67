/*
 * Builds the settings screen from saved preferences and rebuilds it with render() on every resume
 * and after changes that alter what it shows. Prefs is the shared state: render reads it to set
 * each control, and the listeners write it back. Most rows only open other screens. "Apply and
 * reload" is the exception: it saves the server choice, then restarts or starts MainActivity and
 * closes this screen. On pause, telemetry tags are refreshed after any edits made here.
 */
package `in`.qrkey.webclient.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

import `in`.qrkey.webclient.AppState
import `in`.qrkey.webclient.BuildConfig
import `in`.qrkey.webclient.MainActivity
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.bubble.OrderBubble
import `in`.qrkey.webclient.bubble.OverlayAccess
import `in`.qrkey.webclient.mqtt.MqttManager
import `in`.qrkey.webclient.mqtt.OrderConnectionService
import `in`.qrkey.webclient.ui.kit.NativeScreen
import `in`.qrkey.webclient.util.MachineId
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.ServerConfig
import `in`.qrkey.webclient.util.Telemetry

/**
 * Settings screen: orders and order alerts, the order bubble, printers, which POS address to open,
 * display options, help and about.
 */
class SettingsActivity : NativeScreen() {
    /**
     * Lazy so Prefs is built on first use in render, once the Activity can serve as a Context, not
     * during construction.
     */
    private val prefs by lazy { Prefs(this) }

    /**
     * Re-rendering on each resume picks up state that changed elsewhere, such as the overlay
     * permission granted in system settings or the order connection status.
     */
    override fun onResume() { super.onResume(); render() }
    override fun onPause() { Telemetry.refreshTags(this); super.onPause() }

    /** One navigation row with a trailing chevron; the caller supplies the leading icon. */
    private fun nav(iconRes: Int, title: String, subtitle: String, onClick: () -> Unit): LinearLayout {
        // The chevron is a fixed grey tint, and the padding set afterwards replaces whatever
        // padding listRow applied.
        val row = ui.listRow(iconRes, title, subtitle,
            ui.icon(R.drawable.ic_chevron_right, 0xFF6B6459.toInt()), onClick = onClick)
        row.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6))
        return row
    }

    /** A thumb-friendly labelled toggle. */
    private fun switchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit): MaterialSwitch =
        MaterialSwitch(this).apply {
            text = title
            textSize = 16f
            isChecked = checked
            minHeight = ui.dp(52)
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }

    private fun render() {
        setScreen("Settings")

        // The status card is added first, so it sits above the Orders section.
        StatusActivity.updateCard(this, ui, body)

        body.addView(ui.section("Orders"))

        val ordersLink = ui.card(8).apply {
            // The subtitle is read once per render, so it stays as it is until the next resume or
            // re-render.
            addView(nav(R.drawable.ic_info, "QRkey status", MqttManager.statusText(this@SettingsActivity)) {
                startActivity(Intent(this@SettingsActivity, StatusActivity::class.java))
            })
            addView(nav(R.drawable.ic_bell, "Order alerts", "Ring tone, ring on silent, keep ringing") {
                startActivity(Intent(this@SettingsActivity, AlertSettingsActivity::class.java))
            })
        }
        body.addView(ordersLink)

        val bubbleCard = ui.card().apply {
            // Re-rendering after the toggle updates the hint and shows or hides the permission
            // button.
            addView(switchRow("Order bubble", prefs.bubbleEnabled) {
                prefs.bubbleEnabled = it
                OrderBubble.settingsChanged(this@SettingsActivity)
                render()
            })
            val granted = OrderBubble.permitted(this@SettingsActivity)
            addView(ui.small(
                if (granted) "A floating QRkey bubble shows new orders over any app while this phone receives orders."
                else "Shows new orders over any app. Needs \"Display over other apps\"."))
            // The button appears only when the bubble is on but the permission is missing. For
            // example, enabled with no permission shows the button, and returning from the request
            // triggers onResume, which renders again.
            if (prefs.bubbleEnabled && !granted) {
                addView(ui.primary("Allow display over other apps") { OverlayAccess.request(this@SettingsActivity) })
            }
        }
        body.addView(bubbleCard)

        // Red and confirmed: this silences order alerts.
        body.addView(ui.textButton("Stop receiving orders", 0xFFC62828.toInt()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Stop receiving orders?")
                .setMessage("This phone stops ringing and printing for new orders. It starts again the next time the POS opens.")
                .setPositiveButton("Stop") { _, _ ->
                    OrderConnectionService.stopReceiving(this)
                    // Re-render so the status card and subtitle show that receiving has stopped.
                    render()
                }
                .setNegativeButton("Cancel", null)
                .show()
        })

        // ─── Printers ────────────────────────────────────────────────────────────
        body.addView(ui.section("Printers"))
        body.addView(ui.card(8).apply {
            addView(nav(R.drawable.ic_print, "Printers", "Add, test and manage printers") {
                startActivity(Intent(this@SettingsActivity, PrintersActivity::class.java))
            })
        })

        // ─── Which POS to open ───────────────────────────────────────────────────
        body.addView(ui.section("Which POS to open"))
        val pos = ui.card()
        val posMode = RadioGroup(this)
        // Radio ids are generated fresh on each render, so they are only compared within this
        // render's listeners.
        val rbBeta = radio("QRkey POS (beta-web.qrkey.in) – default")
        val rbProd = radio("Old POS (web.qrkey.in)")
        val rbCustom = radio("Custom address on qrkey.in")
        listOf(rbBeta, rbProd, rbCustom).forEach { posMode.addView(it) }
        pos.addView(posMode)
        val customUrl = ui.input("https://something.qrkey.in", prefs.customUrl, InputType.TYPE_TEXT_VARIATION_URI)
        pos.addView(customUrl)
        // Any other stored value, including "beta" or an unknown string, selects the default beta
        // option.
        when (prefs.serverMode) {
            "production" -> rbProd.isChecked = true
            "custom" -> rbCustom.isChecked = true
            else -> rbBeta.isChecked = true
        }
        // The listener below is attached after the initial check, so the starting visibility has
        // to be set here.
        customUrl.visibility = if (rbCustom.isChecked) View.VISIBLE else View.GONE
        posMode.setOnCheckedChangeListener { _, id ->
            customUrl.visibility = if (id == rbCustom.id) View.VISIBLE else View.GONE
        }
        pos.addView(ui.primary("Apply and reload") {
            // If no button were checked, the id would match neither branch and the mode would fall
            // to "beta".
            val mode = when (posMode.checkedRadioButtonId) {
                rbProd.id -> "production"
                rbCustom.id -> "custom"
                else -> "beta"
            }
            if (mode == "custom") {
                // A null result means the address was rejected. The toast is shown and the handler
                // returns before any pref is written, so the old mode and URL stay. In non-custom
                // modes the typed text is not saved.
                val normalized = ServerConfig.normalizeCustomUrl(customUrl.text.toString())
                if (normalized == null) {
                    toast("Enter an https:// address on a qrkey.in subdomain")
                    return@primary
                }
                prefs.customUrl = normalized
            }
            // The mode is saved only after a valid custom URL is stored, so "custom" is never
            // saved with a rejected address.
            prefs.serverMode = mode
            // Reload the POS from the chosen server
            val main = AppState.main()
            // If a main screen is alive, it is restarted to load the new server. Otherwise a fresh
            // MainActivity is started. Either way this screen closes.
            if (main != null) main.restartApp() else startActivity(Intent(this, MainActivity::class.java))
            finish()
        })
        body.addView(pos)

        // ─── Display ─────────────────────────────────────────────────────────────
        body.addView(ui.section("Display"))
        val disp = ui.card()
        // Only the preference is written here; the screen is not re-rendered.
        disp.addView(switchRow("Keep the screen on while QRkey is open", prefs.keepScreenOn) {
            prefs.keepScreenOn = it
        })
        disp.addView(ui.text("Screen orientation", 15f, bold = true).apply {
            setPadding(0, ui.dp(12), 0, 0)
        })
        val orient = listOf("auto", "portrait", "landscape")
        // indexOf returns -1 for an unrecognised value, and coerceAtLeast(0) shows it as Auto. For
        // example, a stored "sideways" highlights segment 0.
        disp.addView(ui.segmented(listOf("Auto", "Portrait", "Landscape"), orient.indexOf(prefs.orientation).coerceAtLeast(0)) {
            prefs.orientation = orient[it]
        })
        disp.addView(ui.text("POS text size", 15f, bold = true).apply {
            setPadding(0, ui.dp(12), 0, 0)
        })
        val zooms = listOf(90, 100, 115, 130)
        // An unknown zoom falls back to 100%.
        disp.addView(ui.segmented(zooms.map { "$it%" }, zooms.indexOf(prefs.textZoom).let { if (it < 0) 1 else it }) {
            // The tapped index maps back to a percentage; segment 2 stores 115. A stored zoom of
            // 120 shows as 100% but stays 120 until a segment is tapped.
            prefs.textZoom = zooms[it]
        })
        body.addView(disp)

        body.addView(ui.section("Help"))
        body.addView(ui.card(8).apply {
            addView(nav(R.drawable.ic_info, "How QRkey works on this phone",
                "The welcome guide and permissions") {
                WelcomeActivity.open(this@SettingsActivity)
            })
            addView(nav(R.drawable.ic_check, "Run checkup", "Find what stops orders or printing") {
                startActivity(Intent(this@SettingsActivity, CheckupActivity::class.java))
            })
            addView(nav(R.drawable.ic_person, "Support", "WhatsApp, call, share logs") {
                startActivity(Intent(this@SettingsActivity, SupportActivity::class.java))
            })
        })

        body.addView(ui.section("About"))
        body.addView(ui.card().apply {
            addView(ui.text("QRkey Merchant ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", 15f, bold = true))
            // The address shown reflects the saved server mode at render time, so it changes only
            // after apply and reload.
            addView(ui.small("POS: ${ServerConfig.serverUrl(this@SettingsActivity)}"))
            // The Copy button puts the device id on the clipboard.
            val idRow = ui.row().apply { setPadding(0, ui.dp(6), 0, 0) }
            // Two lines keep a long id from pushing the Copy pill off the row.
            val id = ui.small("Device id: ${MachineId.get(this@SettingsActivity)}").apply { maxLines = 2 }
            idRow.addView(id, ui.weight1())
            idRow.addView(ui.pill("Copy", 0xFFEDEAE3.toInt()) {
                // The safe call skips setting the clip if the clipboard service is unavailable.
                // The id is fetched again at tap time, not taken from the label.
                getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("QRkey device id", MachineId.get(this@SettingsActivity)))
                toast("Device id copied")
            })
            addView(idRow)
        })
    }

    /**
     * Each button needs its own view id, because RadioGroup tracks the checked button by id and
     * the handlers above compare against these ids.
     */
    private fun radio(t: String) = RadioButton(this).apply {
        text = t
        textSize = 16f
        id = View.generateViewId()
        minHeight = ui.dp(48)
    }
}
