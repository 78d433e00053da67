/*
 * Maps the device's manufacturer and brand to vendor-specific settings guidance, and opens the
 * matching vendor, stock or app-details settings screen. detect() is a pure lookup that is
 * recomputed on every call, and openAutostart() consumes its intent list. Both openAutostart() and
 * openBatterySettings() end at appDetails() when their own screens cannot be started.
 * isIgnoringBatteryOptimizations() is a separate status check the caller can use to decide whether
 * to offer these screens.
 */
package `in`.qrkey.webclient.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * OEM battery-management detection + helpers.
 *
 * Vendor skins (Xiaomi/MIUI, OnePlus, Oppo/Realme, Vivo/iQOO, Samsung, Huawei)
 * have their own "autostart"/background screens. We fire a list of known
 * intents for them, fall back to app-info, and tell the user what to toggle.
 */
object Oem {

    /**
     * A fresh instance is built on each detect() call for the matched vendor branch; brand is a
     * display label and may cover several brands that share one skin.
     */
    data class Info(
        val brand: String,
        /** Vendor-specific steps the user must do, shown in a dialog. */
        val steps: String,
        /** Known OEM autostart/background intents, tried in order until one starts. */
        val intents: List<Intent>,
    )

    /**
     * The intent carries only an explicit component and no action, so starting it throws when that
     * package or activity is absent on the device.
     */
    private fun cmp(pkg: String, cls: String) = Intent().setComponent(ComponentName(pkg, cls))

    /** Returns vendor info for this device, or null for stock/unknown. */
    fun detect(): Info? {
        /**
         * Both fields are joined and lowercased so a hit in either one counts, case-insensitively;
         * for example, manufacturer "Xiaomi" with brand "Redmi" gives "xiaomi redmi". Matching is
         * by substring, not by equality.
         */
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        /**
         * Branches are checked top to bottom and the first match wins, so the order of the checks
         * decides ties between overlapping names.
         */
        return when {
            listOf("xiaomi", "redmi", "poco").any { m.contains(it) } -> Info(
                brand = "Xiaomi / Redmi / POCO",
                steps = "Security app → Manage apps → QRkey Merchant → Autostart ON, " +
                    "and Battery saver → No restrictions. Also lock QRkey in Recents " +
                    "(pull down on its card).",
                intents = listOf(
                    cmp("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                    cmp("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"),
                ),
            )
            // OnePlus devices may also report an Oppo brand; they get the OnePlus entry.
            !m.contains("oneplus") && listOf("oppo", "realme").any { m.contains(it) } -> Info(
                brand = if (m.contains("realme")) "Realme" else "Oppo",
                steps = "Settings → Battery → More settings → turn off Optimise battery use " +
                    "for QRkey Merchant; App management → QRkey → Allow auto launch / Allow " +
                    "background activity.",
                intents = listOf(
                    cmp("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                    cmp("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                    cmp("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                ),
            )
            m.contains("oneplus") -> Info(
                brand = "OnePlus",
                steps = "Settings → Battery → Battery optimisation → QRkey Merchant → Don't " +
                    "optimise; Apps → QRkey → Battery → Allow background activity.",
                intents = listOf(
                    cmp("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
                ),
            )
            listOf("vivo", "iqoo").any { m.contains(it) } -> Info(
                brand = "Vivo / iQOO",
                steps = "i Manager → App manager → Autostart manager → QRkey Merchant ON; " +
                    "Settings → Battery → Background power consumption → allow QRkey.",
                intents = listOf(
                    cmp("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                    cmp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                ),
            )
            m.contains("samsung") -> Info(
                brand = "Samsung",
                steps = "Settings → Battery → Background usage limits → make sure QRkey is " +
                    "not in Sleeping / Deep sleeping apps; Apps → QRkey → Battery " +
                    "→ Unrestricted.",
                intents = listOf(
                    cmp("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
                    cmp("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
                ),
            )
            listOf("huawei", "honor").any { m.contains(it) } -> Info(
                brand = "Huawei / Honor",
                steps = "Phone Manager → App launch → QRkey Merchant → Manage manually, " +
                    "all three switches ON.",
                intents = listOf(
                    cmp("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                    cmp("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                ),
            )
            else -> null
        }
    }

    /** Try vendor intents in order; fall back to this app's details page. */
    fun openAutostart(context: Context) {
        // detect() is re-run here rather than cached, so the lookup always reflects the current
        // Build values.
        val info = detect()
        // With no vendor match, info is null and orEmpty() yields an empty list, so the loop is
        // skipped and control goes straight to the app details page.
        for (intent in info?.intents.orEmpty()) {
            try {
                // NEW_TASK lets this start from a non-Activity context, such as an application or
                // service context.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The first intent that starts ends the method, so later intents in the list are
                // never tried.
                return
            } catch (_: Exception) { /* try next */ }
        }
        // This is reached when every vendor intent threw or there were none. The call is not
        // guarded, so a failure here propagates to the caller.
        appDetails(context)
    }

    fun appDetails(context: Context) {
        // The package: URI built from this app's own package name targets this app's entry in
        // system settings.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Stock Android battery-optimization settings; falls back to the app details page. */
    fun openBatterySettings(context: Context) {
        // If no activity handles the stock battery-optimization screen, the exception is caught
        // and the app details page is shown instead.
        try {
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) { appDetails(context) }
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // The lookup can return null; the == true comparison then turns a missing PowerManager
        // into false instead of throwing.
        val pm = context.getSystemService(PowerManager::class.java)
        return pm?.isIgnoringBatteryOptimizations(context.packageName) == true
    }
}
