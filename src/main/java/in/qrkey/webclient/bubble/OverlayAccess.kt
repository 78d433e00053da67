package `in`.qrkey.webclient.bubble

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.ui.WelcomeActivity
import `in`.qrkey.webclient.util.Oem

// Requests "Display over other apps". On Android 13+ an app that was not
// installed from a known store may be blocked by restricted settings, so
// the user is first told how to allow it in App info.
object OverlayAccess {

    // Installer packages treated as app stores. Anything else is treated
    // as a sideload.
    private val STORES = setOf(
        "com.android.vending", "com.google.android.feedback", // Play
        "com.sec.android.app.samsungapps",                    // Galaxy Store
        "com.xiaomi.market", "com.xiaomi.mipicks",            // Mi Store
        "com.huawei.appmarket",                               // AppGallery
        "com.oppo.market", "com.heytap.market",               // Oppo / HeyTap
        "com.vivo.appstore",                                  // vivo
        "com.amazon.venezia",                                 // Amazon
    )

    fun request(activity: Activity) {
        // Does nothing when the overlay is already allowed.
        if (OrderBubble.permitted(activity)) return

        // Sideloaded installs on Android 13+ get the explanation first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !fromStore(activity)) {
            // A dialog cannot be shown on a finishing or destroyed activity, so the request is
            // dropped without opening settings.
            if (activity.isFinishing || activity.isDestroyed) return
            MaterialAlertDialogBuilder(
                ContextThemeWrapper(activity, R.style.AppTheme_Native)
            )
                .setTitle("Allow it once in Android")
                .setMessage(
                    "Android blocks \"Display over other apps\" for apps " +
                        "installed from a downloaded file. To allow it:\n\n" +
                        "1. Tap Open app info.\n" +
                        "2. Tap ⋮ (top-right) → Allow restricted settings, " +
                        "and confirm.\n" +
                        "3. Come back and tap Allow again.\n\n" +
                        "Don't see that option in ⋮? Tap Try anyway first, " +
                        "close Android's message, then check ⋮ again."
                )
                .setPositiveButton("Open app info") { _, _ -> Oem.appDetails(activity) }
                .setNeutralButton("Try anyway") { _, _ -> openSettings(activity) }
                .setNegativeButton("Cancel", null)
                .show()
            // Returning here means settings open only from the dialog's buttons, not underneath
            // it.
            return
        }

        openSettings(activity)
    }

    /**
     * If the overlay settings screen cannot be started, App info is opened instead.
     */
    fun openSettings(activity: Activity) {
        try {
            activity.startActivity(WelcomeActivity.overlayIntent(activity))
        } catch (e: Exception) {
            Oem.appDetails(activity)
        }
    }

    /**
     * An unknown installer counts as a sideload: a null name or a failed lookup returns false. API
     * 30+ reads the install source, and older versions use the deprecated installer lookup.
     */
    fun fromStore(context: Context): Boolean {
        val pm = context.packageManager
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
            }
        } catch (e: Exception) {
            null
        }
        return installer != null && installer in STORES
    }
}
