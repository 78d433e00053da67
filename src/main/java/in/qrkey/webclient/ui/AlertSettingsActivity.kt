package `in`.qrkey.webclient.ui

import android.os.Bundle
import com.google.android.material.materialswitch.MaterialSwitch
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.notify.AlertPlayer
import `in`.qrkey.webclient.ui.kit.NativeScreen
import `in`.qrkey.webclient.util.Prefs

/** Order alerts: the ring tone with a preview, ring on silent, keep ringing and vibrate. */
class AlertSettingsActivity : NativeScreen() {
    private val prefs by lazy { Prefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); render() }

    private fun switchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) = MaterialSwitch(this).apply {
        text = title
        textSize = 16f
        isChecked = checked
        minHeight = ui.dp(52)
        setOnCheckedChangeListener { _, on -> onChange(on); render() }
    }

    private fun render() {
        setScreen("Order alerts")

        body.addView(ui.section("Ring tone"))
        val tones = ui.card(8)
        for (s in AlertPlayer.SOUNDS) {
            val chosen = s.res == prefs.alertSound
            val play = ui.pill("Play", if (chosen) 0xFFFFB000.toInt() else 0xFFEDEAE3.toInt()) {
                AlertPlayer.preview(this, s.res, prefs.ringOnSilent)
            }
            tones.addView(ui.listRow(if (chosen) R.drawable.ic_check else R.drawable.ic_bell, s.label,
                if (chosen) "Selected" else null, play) {
                prefs.alertSound = s.res
                AlertPlayer.preview(this, s.res, prefs.ringOnSilent)
                render()
            }.apply { setPadding(ui.dp(8), ui.dp(4), ui.dp(4), ui.dp(4)) })
        }
        body.addView(tones)

        body.addView(ui.section("Ringing"))
        val ring = ui.card()
        ring.addView(switchRow("Ring on silent", prefs.ringOnSilent) { prefs.ringOnSilent = it })
        ring.addView(ui.small("Uses the alarm volume, so new orders ring even when the phone is on silent."))
        ring.addView(switchRow("Vibrate", prefs.vibrate) { prefs.vibrate = it })
        ring.addView(switchRow("Keep ringing", prefs.repeatRing) { prefs.repeatRing = it })
        ring.addView(ui.small("Rings again until someone opens the app or taps Stop ringing."))
        if (prefs.repeatRing) {
            val every = listOf(5, 10, 20, 30)
            ring.addView(ui.text("Ring every", 15f, bold = true).apply { setPadding(0, ui.dp(12), 0, 0) })
            ring.addView(ui.segmented(every.map { "$it s" }, every.indexOf(prefs.repeatEverySec).let { if (it < 0) 1 else it }) {
                prefs.repeatEverySec = every[it]
            })
            val max = listOf(1, 3, 5, 10)
            ring.addView(ui.text("Stop after", 15f, bold = true).apply { setPadding(0, ui.dp(12), 0, 0) })
            ring.addView(ui.segmented(max.map { "$it min" }, max.indexOf(prefs.repeatMaxMin).let { if (it < 0) 2 else it }) {
                prefs.repeatMaxMin = max[it]
            })
        }
        body.addView(ring)
    }
}
