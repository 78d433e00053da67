package `in`.qrkey.webclient.ui

import android.app.Activity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import `in`.qrkey.webclient.util.Links
import `in`.qrkey.webclient.util.ServerConfig

/** Capacitor's client, where the POS's own pages stay in the WebView and any other link leaves the app. */
class QrkeyWebViewClient(bridge: Bridge, private val activity: Activity) : BridgeWebViewClient(bridge) {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        leave(request.url.toString())

    @Deprecated("Deprecated in Android")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = leave(url)

    private fun leave(url: String): Boolean {
        if (ServerConfig.isInAppUrl(url)) return false
        Links.openExternal(activity, url)
        return true
    }
}
