/*
 * Hands addresses to other apps. openCustomTab tries a custom tab and falls back to openExternal,
 * which sends an ACTION_VIEW intent and shows a toast when no app can take it.
 */
package `in`.qrkey.webclient.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent

/** Opens addresses outside the POS WebView. */
object Links {
    /** A download or file link in a custom tab; without a browser that supports them, any browser. */
    fun openCustomTab(activity: Activity, uri: Uri) {
        // Any exception from the launch, such as no app able to handle custom tabs, sends the
        // address on to openExternal.
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, uri)
        } catch (e: Exception) {
            openExternal(activity, uri.toString())
        }
    }

    /** The app that handles [url] (a browser for web addresses). */
    fun openExternal(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(activity, "No app can open this link", Toast.LENGTH_LONG).show()
        }
    }
}
