/*
 * Shows one saved printer, picked by the id in the launching intent, and lets the user test it,
 * open its cash drawer, change its paper width, default status, routing names and name, or delete
 * it. render() draws the screen from a fresh PrinterStore read, and every edit saves through the
 * store and then calls render() again so the views match what is stored. Results from PrintManager
 * are handled inside runOnUiThread before toasting and redrawing. printerId must be set in
 * onCreate before render() runs, and a missing id or printer closes the screen.
 */
package `in`.qrkey.webclient.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.print.PrintManager
import `in`.qrkey.webclient.print.PrintTarget
import `in`.qrkey.webclient.print.PrinterStore
import `in`.qrkey.webclient.ui.kit.NativeScreen
import `in`.qrkey.webclient.ui.kit.relativeTime

/**
 * One printer: test it, set paper width / default / name routing, rename, delete.
 */
class PrinterDetailActivity : NativeScreen() {

    companion object {
        const val EXTRA_ID = "printer_id"
        const val EXTRA_NEW = "new"
    }

    /**
     * A getter, not a stored field, so each use builds a new PrinterStore and every read goes back
     * to the store instead of a cached copy.
     */
    private val store get() = PrinterStore(this)
    private lateinit var printerId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no id the screen finishes and return skips render(), leaving printerId
        // uninitialized, which is why onResume checks isInitialized.
        printerId = intent.getStringExtra(EXTRA_ID) ?: run { finish(); return }
        render()
        if (intent.getBooleanExtra(EXTRA_NEW, false)) {
            toast("Printer added. Print a test page to check it.")
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, so the first open renders twice, and returning from
        // elsewhere picks up changes made there.
        if (::printerId.isInitialized) render()
    }

    private fun render() {
        // If the printer is no longer in the store, for example after deletion, the screen closes
        // instead of drawing.
        val p = store.get(printerId) ?: run { finish(); return }
        setScreen("Printer")

        // Header card: identity + status.
        val head = ui.card(18)
        // Any type other than "network" or "usb", including an unknown value, is shown as
        // Bluetooth, and the kind label below follows the same rule.
        val icon = when (p.type) {
            "network" -> R.drawable.ic_wifi
            "usb" -> R.drawable.ic_usb
            else -> R.drawable.ic_bluetooth
        }
        val kind = when (p.type) {
            "network" -> "Wi-Fi / LAN"
            "usb" -> "USB"
            else -> "Bluetooth"
        }
        head.addView(ui.row().apply {
            addView(ui.iconCircle(icon, sizeDp = 56, iconDp = 28))
            addView(ui.column().apply {
                setPadding(ui.dp(14), 0, 0, 0)
                addView(ui.row().apply {
                    addView(ui.text(p.name, 20f, bold = true, lines = 2),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    if (p.isDefault) addView(ui.badge("Default"))
                })
                addView(ui.small("$kind · ${p.addressLabel}"))
            }, ui.weight1())
        })
        // A lastAt of zero or less means nothing is recorded, so no status line is shown.
        if (p.lastAt > 0) {
            val ago = relativeTime(p.lastAt)
            val note = p.lastMessage ?: ""
            // Green only when lastOk is exactly true; false and null both give red.
            val color = if (p.lastOk == true) 0xFF1E8E3E.toInt() else 0xFFC62828.toInt()
            head.addView(ui.small("Last: $note · $ago", color = color).apply { setPadding(0, ui.dp(12), 0, 0) })
        }
        body.addView(head)

        // Actions.
        body.addView(ui.withIcon(ui.primary("Test print") {
            toast("Printing test page…")
            // The test page carries the name, connection and paper settings, and the callback
            // redraws afterwards so any stored change shows.
            PrintManager.testPrint(
                this,
                PrintTarget.of(p),
                listOf("Printer : ${p.name}", "Connection : $kind ${p.addressLabel}", "Paper : ${p.paperMm} mm (${p.chars} chars)"),
                p.id,
            ) { ok, msg -> runOnUiThread { toast(if (ok) "Test page sent" else msg); render() } }
        }, R.drawable.ic_print))
        body.addView(ui.withIcon(ui.tonal("Open cash drawer") {
            PrintManager.openCashDrawer(this, p) { ok, msg ->
                runOnUiThread { toast(if (ok) "Cash drawer signal sent" else msg); render() }
            }
        }, R.drawable.ic_cash))

        // Paper width.
        body.addView(ui.section("Paper width"))
        val paper = ui.card()
        // Index 0 maps to 58 mm and any other index to 80 mm, so a stored width other than 58
        // preselects the 80 mm option. The record is re-read rather than copied from p so edits
        // made since this render are not overwritten.
        paper.addView(ui.segmented(listOf("58 mm · 32 chars", "80 mm · 48 chars"), if (p.paperMm == 58) 0 else 1) { i ->
            store.save(store.get(printerId)!!.copy(paperMm = if (i == 0) 58 else 80))
            // Redrawn so the test page and the header use the new width.
            render()
        })
        paper.addView(ui.small("Used for lines and tables when the POS doesn't send a width."))
        body.addView(paper)

        // Default.
        body.addView(ui.section("Default printer"))
        val def = ui.card()
        // With exactly one printer stored there is nothing to choose between, so no switch is
        // shown.
        if (store.all().size == 1) {
            def.addView(ui.body("This is the only printer on this phone, so it prints every job."))
        } else {
            val sw = MaterialSwitch(this).apply {
                text = "Use for every job no other printer handles"
                textSize = 15f
                isChecked = p.isDefault
                // Switching on makes this printer the default. Switching off hands the default to
                // the first other printer in store.all() order, if there is one.
                setOnCheckedChangeListener { _, on ->
                    if (!on) {
                        // Turning "off" picks another printer as default instead.
                        val other = store.all().firstOrNull { it.id != printerId }
                        if (other != null) store.setDefault(other.id)
                    } else {
                        store.setDefault(printerId)
                    }
                    render()
                }
            }
            def.addView(sw)
        }
        body.addView(def)

        // "Prints for" routing names.
        body.addView(ui.section("Prints for"))
        val pf = ui.card()
        pf.addView(ui.body("POS printer names this printer handles (for example Kitchen, Bar, Billing). Jobs for other names go to the default printer."))
        val chips = ChipGroup(this).apply { setPadding(0, ui.dp(10), 0, ui.dp(4)) }
        // Each chip's close button re-reads the current record before removing its name, so a
        // stale p cannot undo other edits.
        p.printsFor.forEach { name ->
            chips.addView(Chip(this).apply {
                text = name
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    val cur = store.get(printerId)!!
                    store.save(cur.copy(printsFor = cur.printsFor - name))
                    render()
                }
            })
        }
        // The empty note is added before the chip group, which stays in the card even when it has
        // no chips.
        if (p.printsFor.isEmpty()) {
            pf.addView(ui.small("None yet.").apply { setPadding(0, ui.dp(8), 0, 0) })
        }
        pf.addView(chips)
        pf.addView(ui.withIcon(ui.tonal("Add name") { addNameDialog() }, R.drawable.ic_add))
        body.addView(pf)

        // Manage.
        body.addView(ui.section("Manage"))
        body.addView(ui.withIcon(ui.outline("Rename") { renameDialog() }, R.drawable.ic_edit))
        body.addView(ui.withIcon(ui.textButton("Delete printer", 0xFFC62828.toInt()) {
            // The confirm handler deletes and then finishes, so render() is never called for a
            // printer that is gone.
            MaterialAlertDialogBuilder(this)
                .setTitle("Delete ${p.name}?")
                .setMessage("Jobs for it will go to the default printer.")
                .setPositiveButton("Delete") { _, _ -> store.delete(printerId); finish() }
                .setNegativeButton("Cancel", null).show()
        }, R.drawable.ic_delete))
    }

    private fun renameDialog() {
        // Returns without a dialog if the printer has vanished.
        val p = store.get(printerId) ?: return
        val input = ui.input("Printer name", value = p.name)
        val box = ui.column().apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0); addView(input) }
        MaterialAlertDialogBuilder(this)
            .setTitle("Rename printer")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                val v = input.text.toString().trim()
                // A name that is empty after trimming is ignored, and the dialog just closes with
                // nothing saved.
                if (v.isNotEmpty()) {
                    val cur = store.get(printerId)!!
                    store.save(cur.copy(name = v))
                    render()
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun addNameDialog() {
        val p = store.get(printerId) ?: return
        val input = ui.input("POS printer name, e.g. Kitchen")
        val box = ui.column().apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0); addView(input) }
        // Names from recent jobs that this printer already handles are left out. Tapping a chip
        // only fills the input, and the user still has to press Add.
        val seen = store.seenNames().filterNot { p.printsFor.contains(it) }
        if (seen.isNotEmpty()) {
            box.addView(ui.small("Seen in recent jobs").apply { setPadding(0, ui.dp(8), 0, ui.dp(4)) })
            val cg = ChipGroup(this)
            seen.forEach { n -> cg.addView(Chip(this).apply { text = n; setOnClickListener { input.setText(n) } }) }
            box.addView(cg)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("This printer prints for…")
            .setView(box)
            .setPositiveButton("Add") { _, _ ->
                val v = input.text.toString().trim()
                if (v.isNotEmpty()) {
                    // Exclusive routing: a name lives on exactly one printer, so take it
                    // back from whoever had it before handing it to this one.
                    store.all()
                        .filter { it.id != printerId && it.printsFor.contains(v) }
                        .forEach { store.save(it.copy(printsFor = it.printsFor - v)) }
                    // The name is taken away from the other printers before it is added here, so
                    // after this step it lives on one printer only.
                    val cur = store.get(printerId)!!
                    // distinct() keeps the list free of duplicates when the name was already
                    // present.
                    store.save(cur.copy(printsFor = (cur.printsFor + v).distinct()))
                    render()
                }
            }
            .setNegativeButton("Cancel", null).show()
    }
}
