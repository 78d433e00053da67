/*
 * Sets up what a device provides before the app starts and Robolectric lacks: an installed WebView
 * package and the androidx.startup provider. Tests call prepare before building MainActivity or a
 * service.
 */
package `in`.qrkey.webclient

import android.content.pm.PackageInfo
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowWebView

/** What Android gives the app before it starts and Robolectric does not: a WebView and the manifest's providers. */
object Host {
    fun prepare() {
        // The shadow reports this package and version as the current WebView provider.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "124.0.6367.82"
        })
        // androidx.startup's provider from the manifest, which starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "in.qrkey.webclient.androidx-startup")
    }
}
