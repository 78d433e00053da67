/*
 * Builds a status screen that rebuilds its view tree from current state: connection, today's
 * counters, quick actions, a pause switch, a printer summary and links onward. render() is driven
 * by the 5-second ticker and the MqttManager state listener, both set up in onResume, by the
 * update-check callback from onCreate, and by the pause switch. Non-forced calls join every
 * displayed input into a signature and return early when it matches lastSig. The companion's
 * updateCard draws the update banner for other screens as well.
 */
package `in`.qrkey.webclient.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.materialswitch.MaterialSwitch
import `in`.qrkey.webclient.MainActivity
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.mqtt.MqttManager
import `in`.qrkey.webclient.print.PrintManager
import `in`.qrkey.webclient.print.PrintTarget
import `in`.qrkey.webclient.print.PrinterStore
import `in`.qrkey.webclient.ui.kit.NativeScreen
import `in`.qrkey.webclient.ui.kit.Ui
import `in`.qrkey.webclient.ui.kit.relativeTime
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.Stats
import `in`.qrkey.webclient.util.UpdateChecker

/**
 * Status screen: connection state up top, today's numbers, quick actions,
 * printers and links to checkup and settings.
 *
 * "Open POS" switches to [`in`.qrkey.webclient.MainActivity].
 */
class StatusActivity : NativeScreen() {

    /**
     * Bound to the main looper, so the ticker's render() runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after each run, so one handler.post in onResume starts a loop that repeats
     * every 5000 ms until removeCallbacks in onPause.
     */
    private val ticker = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 5000)
        }
    }

    /**
     * Ignores the state it is given and forces a render, skipping the signature check; it is kept
     * in a field so the same instance can be removed in onPause.
     */
    private val listener: (MqttManager.State) -> Unit = { render(force = true) }

    // Render only when something actually changed. The ticker fires every
    // 5s to refresh the "ago" wording; the signature is cheap to build.
    private var lastSig = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Check for an update in the background; once it answers, the screen
        // is rendered again so the update banner can show.
        UpdateChecker.checkSoon(this) { runOnUiThread { render() } }
    }

    /**
     * The ticker is posted rather than run, so its first render happens on the next pass of the
     * main loop.
     */
    override fun onResume() { super.onResume(); MqttManager.addStateListener(listener); handler.post(ticker) }
    /**
     * Both registrations from onResume are undone before super, so neither the listener nor the
     * ticker renders while paused.
     */
    override fun onPause() { MqttManager.removeStateListener(listener); handler.removeCallbacks(ticker); super.onPause() }

    private fun ago(t: Long): String = relativeTime(t)

    /**
     * force skips the signature comparison, so state changes and switch toggles always redraw.
     */
    private fun render(force: Boolean = false) {
        val prefs = Prefs(this)
        // The last element is the minute count: at 59,999 ms it is 0 and at 60,000 ms it is 1, so
        // with nothing else changing the 5s ticker redraws only when the minute rolls over.
        val sig = listOf(
            MqttManager.state, prefs.lastOrderAt, prefs.lastMessageAt,
            prefs.printingPaused, Stats.today(this), PrinterStore(this).all(),
            UpdateChecker.current(this),
            // include the "ago" buckets in the signature so staleness updates
            System.currentTimeMillis() / 60_000
        ).joinToString()
        // Forced renders also store their signature, so the next ticker pass sees no change and
        // skips.
        if (!force && sig == lastSig) return
        lastSig = sig
        setScreen("QRkey status")
        // In-app update banner sits at the top when a newer version is
        // advertised.
        updateCard(this, ui, body)

        // ---- Connection: colour dot + plain sentence -------------------
        val state = MqttManager.state
        // CONNECTED gets a fixed sentence, OFFLINE and AUTH_FAILED share one colour, STOPPED
        // checks for saved sign-in details, and every other state uses the else branch with its
        // own label.
        val (dot, sentence) = when (state) {
            MqttManager.State.CONNECTED -> 0xFF1E8E3E.toInt() to "Receiving orders"
            MqttManager.State.OFFLINE, MqttManager.State.AUTH_FAILED -> 0xFFC62828.toInt() to state.label
            MqttManager.State.STOPPED ->
                0xFF6B6459.toInt() to (if (MqttManager.loadDetailsJson(this) == null)
                    "Not signed in on this phone" else state.label)
            else -> 0xFFFFB000.toInt() to state.label
        }
        val top = ui.card(18)
        val row = ui.row()
        row.addView(View(this).apply { background = ui.oval(dot) }, LinearLayout.LayoutParams(ui.dp(14), ui.dp(14)).apply { marginEnd = ui.dp(12) })
        row.addView(ui.text(sentence, 20f, bold = true), ui.weight1())
        top.addView(row)
        top.addView(ui.space(8))
        top.addView(ui.body("Last order: ${ago(prefs.lastOrderAt)}"))
        top.addView(ui.body("Last message: ${ago(prefs.lastMessageAt)}"))
        val outlets = MqttManager.outletCount(this)
        // Pluralises the count: 1 gives "1 outlet", 3 gives "3 outlets"; zero or fewer hides the
        // line.
        if (outlets > 0) top.addView(ui.body("Orders for $outlets outlet${if (outlets == 1) "" else "s"}"))
        // Same no-details test as the STOPPED branch, so the sign-in hint shows only when the
        // headline says the phone is not signed in.
        if (state == MqttManager.State.STOPPED && MqttManager.loadDetailsJson(this) == null) {
            val hint = ui.small("Open the POS and sign in – the connection starts by itself.")
            hint.setPadding(0, ui.dp(6), 0, 0)
            top.addView(hint)
        }
        body.addView(top)

        // ---- Today's three counters ------------------------------------
        body.addView(ui.section("Today"))
        val st = Stats.today(this)
        val rowToday = ui.row()
        // The Failed tile changes colour only when its count is above zero.
        val tiles = listOf(
            Triple("Orders", st.orders, 0xFF16130F.toInt()),
            Triple("Printed", st.printed, 0xFF1E8E3E.toInt()),
            Triple("Failed", st.failed, if (st.failed > 0) 0xFFC62828.toInt() else 0xFF16130F.toInt())
        )
        tiles.forEachIndexed { i, (label, value, color) ->
            val cell = ui.column().apply {
                background = ui.rounded(0xFFFFFFFF.toInt(), 18)
                setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14))
                addView(ui.text(value.toString(), 26f, color, bold = true))
                addView(ui.small(label))
            }
            // Zero width with weight 1f splits the row evenly among the tiles; only tiles before
            // the last get an end margin.
            rowToday.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (i < tiles.lastIndex) marginEnd = ui.dp(10)
            })
        }
        body.addView(rowToday)

        // ---- Primary actions -------------------------------------------
        body.addView(ui.section("Quick actions"))
        body.addView(ui.withIcon(ui.primary("Open POS") {
            // finish() closes this screen after launching the POS, so it is not left beneath it.
            startActivity(Intent(this, MainActivity::class.java)); finish()
        }, R.drawable.ic_stat_qrkey))
        val two = ui.row()
        // Recovery action: asks MqttManager to reconnect right away.
        two.addView(ui.withIcon(ui.outline("Reconnect") {
            MqttManager.reconnectNow(this)
            toast("Reconnecting…")
        }, R.drawable.ic_refresh), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(10) })
        // Read once per render and captured by the Test print lambda; with no default printer the
        // button opens the printers screen instead of printing.
        val def = PrinterStore(this).default()
        two.addView(ui.withIcon(ui.outline("Test print") {
            if (def == null) PrintersActivity.open(this)
            else {
                toast("Printing test page on ${def.name}…")
                // The result callback posts its toast with runOnUiThread; on failure the returned
                // message is shown as is.
                PrintManager.testPrint(this, PrintTarget.of(def),
                    listOf("Printer : ${def.name}"), def.id) { ok, msg ->
                    runOnUiThread { toast(if (ok) "Test page sent" else msg) }
                }
            }
        }, R.drawable.ic_print), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(two)

        // ---- Pause printing ---------------------------------------------
        val pause = ui.card()
        pause.layoutParams = ui.lp(topDp = 10, bottomDp = 10)
        val sw = MaterialSwitch(this).apply {
            text = "Pause printing on this phone"; textSize = 16f
            isChecked = prefs.printingPaused
            // Saves the flag and forces a render so the explanation below switches text; that
            // render builds a new switch in place of this one.
            setOnCheckedChangeListener { _, on ->
                prefs.printingPaused = on
                render(force = true)
            }
        }
        pause.addView(sw)
        pause.addView(ui.small(if (prefs.printingPaused) "Server print jobs are kept in Recent jobs and not printed until you print them."
            else "Orders still ring; only automatic printing stops."))
        body.addView(pause)

        // ---- Printers, summarised. Detail screen handles the rest ------
        body.addView(ui.section("Printers"))
        val card = ui.card(8)
        val printers = PrinterStore(this).all()
        if (printers.isEmpty()) {
            card.addView(ui.body("No printer added yet.").apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) })
        }
        for (p in printers) {
            // Any type other than network or usb, unknown values included, gets the bluetooth
            // icon.
            val icon = when (p.type) { "network" -> R.drawable.ic_wifi; "usb" -> R.drawable.ic_usb; else -> R.drawable.ic_bluetooth }
            // A lastAt of zero or less reads "Not used yet"; otherwise only lastOk == true shows
            // OK, so a null result also reads Failed.
            val msg = if (p.lastAt > 0) "${if (p.lastOk == true) "OK" else "Failed"} · ${ago(p.lastAt)}" else "Not used yet"
            // Only lastOk == false picks the first background, so null and true share the other
            // one; tapping any row opens the printers screen.
            card.addView(ui.listRow(icon, p.name + if (p.isDefault) " (default)" else "", msg, null,
                if (p.lastOk == false) 0xFFFBE9E7.toInt() else 0xFFFFF1CC.toInt()) { PrintersActivity.open(this) }
                .apply { setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6)) })
        }
        body.addView(card)

        // ---- More ---------------------------------------------------------
        body.addView(ui.section("More"))
        val more = ui.card(8)
        val rowMore = ui.listRow(R.drawable.ic_check, "Run checkup", "Find what stops orders or printing",
            ui.icon(R.drawable.ic_chevron_right, 0xFF6B6459.toInt())) {
            startActivity(Intent(this, CheckupActivity::class.java))
        }
        rowMore.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6))
        more.addView(rowMore)
        val rowSettings = ui.listRow(R.drawable.ic_settings, "Settings", null,
            ui.icon(R.drawable.ic_chevron_right, 0xFF6B6459.toInt())) { startActivity(Intent(this, SettingsActivity::class.java)) }
        rowSettings.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6))
        more.addView(rowSettings)
        body.addView(more)
    }

    companion object {
        /**
         * Shared "Update available" banner, drawn when [UpdateChecker] reports
         * a newer release. The button opens the update URL.
         */
        fun updateCard(c: android.content.Context, ui: Ui, into: LinearLayout) {
            // Adds nothing when no update is reported, so callers can call it unconditionally.
            val u = UpdateChecker.current(c) ?: return
            val card = ui.card(16)
            card.background = ui.rounded(0xFFFFF1CC.toInt(), 20)
            card.addView(ui.heading("Update available: ${u.versionName}"))
            // Blank notes are left out, leaving just the heading and the button.
            if (u.notes.isNotBlank()) card.addView(ui.body(u.notes))
            card.addView(ui.primary("Download update") {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that may not be an
                // Activity.
                c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            })
            into.addView(card)
        }
    }
}
