/*
 * Shows a five-page first-run tour inside a NativeScreen and draws every page through one show
 * method. That method clamps the index, sets the top navigation, adds the progress dots and then
 * calls one page builder. The current page is the only state. It is saved across recreation,
 * restored ahead of the intent extra, and moved by the back callback and by each page's footer
 * buttons. The permissions page redraws on resume so its rows match settings changed elsewhere.
 * The companion builds those rows for any NativeScreen and shows three of them only on Android
 * releases that have that permission.
 */
package `in`.qrkey.webclient.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.bubble.OrderBubble
import `in`.qrkey.webclient.bubble.OverlayAccess
import `in`.qrkey.webclient.ui.kit.NativeScreen
import `in`.qrkey.webclient.util.Oem
import `in`.qrkey.webclient.util.PermissionGate
import `in`.qrkey.webclient.util.Prefs

/**
 * First-run tour: welcome, how it works, permissions, printer set-up and a done screen.
 *
 * Marked as seen ([Prefs.welcomeDone]) as soon as it opens. [EXTRA_PAGE] opens it at a
 * given page.
 */
class WelcomeActivity : NativeScreen() {

    /**
     * Index of the page on screen, always kept within 0 to pages - 1 because show() clamps every
     * value it is given.
     */
    private var page = 0
    /**
     * Page count, used for clamping and for the number of dots. It must match the branches in
     * show(), where index 4 and anything above it falls to the done page.
     */
    private val pages = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any page is drawn, so closing the tour on any page, even the first, still
        // counts as having seen it.
        Prefs(this).welcomeDone = true
        // Saved state takes priority over the extra, so rotating on page 3 returns to page 3 and
        // not to the page the intent asked for. With neither present the tour starts at 0.
        page = savedInstanceState?.getInt("page") ?: intent.getIntExtra(EXTRA_PAGE, 0)
        // Back steps to the previous page; on the first page it closes the tour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Mirrors the top navigation chosen in show(): page 0 closes, and later pages step
                // back one.
                if (page > 0) show(page - 1) else finish()
            }
        })
        // Because show() clamps, an out-of-range extra such as 9 opens the done page and -1 opens
        // the welcome page.
        show(page)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("page", page)
    }

    override fun onResume() {
        super.onResume()
        // Returning from a permission dialog or a system settings page redraws the rows, so newly
        // granted ones show a tick. No other page depends on state outside this activity.
        if (page == PAGE_PERMISSIONS) show(page)              // refresh Allowed states on return
    }

    private fun show(p: Int) {
        // Clamping keeps a stray next() safe: on the done page, 4 + 1 = 5 becomes 4 again.
        page = p.coerceIn(0, pages - 1)
        // Page 0 gets a close control and later pages get back, matching the back callback in
        // onCreate.
        setScreen(null, if (page == 0) Nav.CLOSE else Nav.BACK)
        // The dots go into the body before the page content, so every page begins with its
        // progress row.
        body.addView(dots())
        when (page) {
            0 -> welcome()
            1 -> howItWorks()
            2 -> permissionsPage()
            3 -> printerPage()
            else -> donePage()
        }
    }

    /**
     * Builds one dot per page. The current page's dot is a wider amber pill, 22dp against 8dp, so
     * on page 2 the third dot stands out.
     */
    private fun dots(): LinearLayout = ui.row().apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, ui.dp(4), 0, ui.dp(12))
        for (i in 0 until pages) addView(View(context).apply {
            background = ui.rounded(if (i == page) 0xFFFFB000.toInt() else 0xFFEDEAE3.toInt(), 4)
        }, LinearLayout.LayoutParams(ui.dp(if (i == page) 22 else 8), ui.dp(8)).apply {
            marginEnd = ui.dp(6)
        })
    }

    /**
     * Advances by one, relying on show() to clamp at the last page.
     */
    private fun next() = show(page + 1)

    // ---- 0: welcome --------------------------------------------------------------------- //

    private fun welcome() {
        // Centres this page's children horizontally.
        body.gravity = Gravity.CENTER_HORIZONTAL
        body.addView(ui.space(24))
        val icon = ImageView(this).apply {
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_launcher_foreground))
            background = ui.rounded(0xFFFFFFFF.toInt(), 40)
        }
        body.addView(icon, LinearLayout.LayoutParams(ui.dp(148), ui.dp(148)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        body.addView(ui.space(28))
        body.addView(ui.title("Welcome to QRkey").apply { gravity = Gravity.CENTER })
        body.addView(ui.space(10))
        body.addView(ui.body("Take orders, ring for new online orders and print bills and KOTs \u2013 right from this phone.").apply {
            gravity = Gravity.CENTER
            textSize = 17f
        })
        // The single footer action moves from page 0 to page 1.
        showFooter(ui.primary("Get started") { next() })
    }

    // ---- 1: how it works ---------------------------------------------------------------- //

    private fun howItWorks() {
        body.addView(ui.title("How QRkey works on this phone"))
        body.addView(ui.space(16))
        val card = ui.card(8)
        // Each Triple destructures into icon, title and subtitle for one listRow. The list order
        // is the order shown in the card.
        for ((icon, t, s) in listOf(
            Triple(R.drawable.ic_person, "Sign in with your QRkey account",
                "Use the same login as on your computer. The POS opens right inside the app."),
            Triple(R.drawable.ic_bell, "New online orders ring and show",
                "Even with the screen off – the order sound plays and the order pops up."),
            Triple(R.drawable.ic_print, "Bills and KOTs print here",
                "On the Bluetooth, Wi-Fi or USB printer connected to this phone."),
            Triple(R.drawable.ic_info, "Keep \"Receiving orders\" on",
                "That small notification keeps the order connection alive. Don't swipe it off or stop it."),
            Triple(R.drawable.ic_devices, "One phone or computer per printer",
                "If two devices print to the same printer, tickets print twice.")
        )) card.addView(ui.listRow(icon, t, s).apply { setPadding(ui.dp(8), ui.dp(10), ui.dp(8), ui.dp(10)) })
        body.addView(card)
        showFooter(ui.primary("Continue") { next() })
    }

    // ---- 2: permissions ----------------------------------------------------------------- //

    private fun permissionsPage() {
        body.addView(ui.title("Allow what QRkey needs"))
        body.addView(ui.space(6))
        body.addView(ui.body("Each one has a reason. You can skip any and allow it later in Settings."))
        body.addView(ui.space(16))
        val card = ui.card(8)
        // A granted row shows a tick with no action. Any other row shows a pill labelled with its
        // button text that runs its allow action.
        for (row in permissionRows(this)) {
            card.addView(ui.listRow(row.icon, row.title, row.reason,
                if (row.granted) ui.tick() else ui.pill(row.button) { row.allow() }
            ).apply { setPadding(ui.dp(8), ui.dp(10), ui.dp(4), ui.dp(10)) })
        }
        body.addView(card)
        // Explains why full-screen lock-screen alerts are absent from the rows above.
        body.addView(ui.small("Full-screen order alerts on the lock screen aren't used: Android reserves them " +
            "for calling and alarm apps. Orders still show on the lock screen.").apply {
            setPadding(ui.dp(4), ui.dp(8), ui.dp(4), 0)
        })
        // Continue is always enabled, so any permission can be left for later.
        showFooter(ui.primary("Continue") { next() })
    }

    // ---- 3: printer --------------------------------------------------------------------- //

    private fun printerPage() {
        body.gravity = Gravity.CENTER_HORIZONTAL
        body.addView(ui.space(28))
        body.addView(ui.iconCircle(R.drawable.ic_print, sizeDp = 112, iconDp = 52).apply {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        })
        body.addView(ui.space(24))
        body.addView(ui.title("Set up a printer").apply { gravity = Gravity.CENTER })
        body.addView(ui.space(10))
        body.addView(ui.body("Add the Bluetooth, Wi-Fi or USB receipt printer this phone should print bills and KOTs on.").apply {
            gravity = Gravity.CENTER
        })
        showFooter(
            ui.primary("Set up a printer now") {
                // The printer screen opens on top while the tour moves behind it to the done page,
                // so the user lands there on return. The extra tells PrintersActivity it was
                // opened from this tour.
                startActivity(Intent(this, PrintersActivity::class.java).putExtra(PrintersActivity.EXTRA_FROM_WELCOME, true))
                next()
            },
            ui.textButton("Later") { next() }
        )
    }

    // ---- 4: done ------------------------------------------------------------------------ //

    private fun donePage() {
        body.gravity = Gravity.CENTER_HORIZONTAL
        body.addView(ui.space(28))
        body.addView(ui.iconCircle(R.drawable.ic_check, bg = 0xFFE3F3E7.toInt(), tint = 0xFF1E8E3E.toInt(), sizeDp = 112, iconDp = 56).apply {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        })
        body.addView(ui.space(24))
        body.addView(ui.title("You're all set").apply { gravity = Gravity.CENTER })
        body.addView(ui.space(10))
        body.addView(ui.body("Sign in to the POS. New orders will ring here, and the Status screen " +
            "(in the notification) shows how the connection is doing.").apply { gravity = Gravity.CENTER })
        // Finishing is enough here, because welcomeDone was already set in onCreate.
        showFooter(ui.primary("Open QRkey") { finish() })
    }

    /** One permission row: what it is, why it's needed, whether it's granted and how to ask for it. */
    class PermRow(
        val icon: Int,
        val title: String,
        val reason: String,
        val granted: Boolean,
        val button: String,
        val allow: () -> Unit,
    )

    companion object {
        /** Intent extra with the page the tour opens at. */
        const val EXTRA_PAGE = "page"
        /**
         * Must equal the index that show() sends to permissionsPage(). onResume compares against
         * it to decide whether to redraw.
         */
        const val PAGE_PERMISSIONS = 2

        /**
         * Opens the tour at a chosen page. show() clamps the value later, so any integer is
         * accepted.
         */
        fun open(context: Context, page: Int = 0) {
            context.startActivity(Intent(context, WelcomeActivity::class.java).putExtra(EXTRA_PAGE, page))
        }

        /**
         * QRkey's permission rows for this device. Rows only appear on Android versions that
         * have the permission; answering a request recreates the screen so the rows refresh.
         */
        fun permissionRows(screen: NativeScreen): List<PermRow> = buildList {
            // Recreating the screen reruns its onCreate. For this activity, the saved page brings
            // the user back to the permissions page with fresh rows.
            val refresh = { screen.recreate() }

            // Notifications become a runtime permission from API 33, so on older releases this row
            // is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(PermRow(
                icon = R.drawable.ic_bell, title = "Notifications",
                reason = "To ring and show new orders, even with the screen off.",
                granted = PermissionGate.hasNotifications(screen), button = "Allow",
                allow = {
                    screen.permissions.request(PermissionGate.NOTIFICATIONS,
                        PermissionGate.NOTIFICATIONS_REASON,
                    ) { refresh() }
                }))

            // From API 31, Bluetooth scanning and connecting need the nearby-devices runtime
            // permission, so this row only appears there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(PermRow(
                icon = R.drawable.ic_bluetooth, title = "Nearby devices",
                reason = "To find and print on Bluetooth receipt printers.",
                granted = PermissionGate.hasBluetooth(screen), button = "Allow",
                allow = {
                    screen.permissions.request(PermissionGate.BLUETOOTH,
                        PermissionGate.BLUETOOTH_REASON,
                    ) { refresh() }
                }))

            // Compared against the raw API level 37 rather than a named version constant. Below
            // that level the row is left out.
            if (Build.VERSION.SDK_INT >= 37) add(PermRow(
                icon = R.drawable.ic_lan, title = "Local network",
                reason = "To print on Wi-Fi / LAN printers in your outlet.",
                granted = PermissionGate.hasLocalNetwork(screen), button = "Allow",
                allow = {
                    screen.permissions.request(PermissionGate.LOCAL_NETWORK,
                        PermissionGate.LOCAL_NETWORK_REASON,
                    ) { refresh() }
                }))

            // Present on every release. It opens system settings instead of a dialog, so it has no
            // refresh callback. On the tour, onResume redraws the rows when the user comes back.
            add(PermRow(
                icon = R.drawable.ic_battery, title = "Battery: Don't optimise",
                reason = "So Android doesn't pause the order connection. Pick QRkey Merchant → Don't optimise.",
                granted = Oem.isIgnoringBatteryOptimizations(screen), button = "Open",
                allow = { Oem.openBatterySettings(screen) }))

            // Optional: lets new orders pop up in the QRkey order bubble over other apps.
            add(PermRow(
                icon = R.drawable.ic_stat_qrkey, title = "Display over other apps (optional)",
                reason = "For the QRkey order bubble: new orders pop up over any app.",
                granted = OrderBubble.permitted(screen), button = "Allow",
                allow = { OverlayAccess.request(screen) }))
        }

        /** The system page where "Display over other apps" is switched on for QRkey. */
        fun overlayIntent(context: Context): Intent =
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
    }
}
