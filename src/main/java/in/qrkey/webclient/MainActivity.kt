/*
 * Hosts the Capacitor web app in one activity and wires native behaviour around its WebView.
 * onCreate sets the server config before super.onCreate. The load() override attaches NativeBridge
 * and may trim the plugin list before super.load(), and onCreate reads its result after
 * super.onCreate returns. Once the bridge exists, onCreate attaches the WebView client, the
 * download handler, back handling and the offline banner. Each onResume re-applies stored
 * preferences, and onNewIntent sends URL or reload extras to the WebView. AppState holds a weak
 * reference to the current instance, set on create and resume and cleared on destroy only if it
 * still points here.
 */
package `in`.qrkey.webclient

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.getcapacitor.BridgeActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import `in`.qrkey.webclient.bridge.NativeBridge
import `in`.qrkey.webclient.mqtt.Watchdog
import `in`.qrkey.webclient.notify.AlertPlayer
import `in`.qrkey.webclient.ui.PopupActivity
import `in`.qrkey.webclient.ui.PrintersActivity
import `in`.qrkey.webclient.ui.QrkeyWebViewClient
import `in`.qrkey.webclient.ui.SettingsActivity
import `in`.qrkey.webclient.ui.WelcomeActivity
import `in`.qrkey.webclient.util.Links
import `in`.qrkey.webclient.util.NetworkMonitor
import `in`.qrkey.webclient.util.PermissionGate
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.ServerConfig
import `in`.qrkey.webclient.util.UpdateChecker

import java.lang.ref.WeakReference

class MainActivity : BridgeActivity() {

    /** Whether the native bridge could be installed in the WebView. */
    private var bridgeInstalled = false
    /**
     * Null until load() finds the WebView, and null again after onDestroy; only this class can
     * assign it.
     */
    var nativeBridge: NativeBridge? = null
        private set

    val permissions = PermissionGate(this)

    private var offlineBanner: android.widget.TextView? = null
    /**
     * The callback is marshalled onto the UI thread, so the banner's visibility changes there
     * whichever thread reports the change.
     */
    private val networkListener = NetworkMonitor.Listener { online, _ ->
        runOnUiThread { showOffline(!online) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config must be in place before super.onCreate builds the bridge.
        config = ServerConfig.buildCapConfig(this)
        // Registered before super.onCreate, so AppState.main() already returns this instance while
        // the bridge and page start up.
        AppState.mainActivity = WeakReference(this)

        super.onCreate(savedInstanceState)

        keepPosInsideSystemBars()

        // If super.onCreate produced no bridge, everything below is skipped: back handling, the
        // offline banner, network listening and the welcome screen.
        val bridge = bridge ?: return

        // Own navigation handling and downloads.
        bridge.setWebViewClient(QrkeyWebViewClient(bridge, this))
        // Only the URL and MIME type are forwarded; the user agent, content disposition and length
        // are dropped.
        bridge.webView.setDownloadListener { url, _, _, mime, _ -> onDownload(url, mime) }

        // False when load() found no WebView or when NativeBridge.install() reported failure.
        if (!bridgeInstalled) {
            Toast.makeText(
                this,
                "Printing and order alerts need a newer Android System WebView. " +
                    "Update it from Google Play.",
                Toast.LENGTH_LONG,
            ).show()
        }

        // Enabled from the start and never disabled, so it intercepts every back press while this
        // activity is alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val wv: WebView? = this@MainActivity.bridge?.webView
                if (wv?.canGoBack() == true) {
                    wv.goBack()                      // walk the client-side history
                } else {
                    moveTaskToBack(true)             // background the task instead of finishing
                }
            }
        })

        addOfflineBanner()
        NetworkMonitor.start(this)
        NetworkMonitor.add(networkListener)
        // Sets the banner from the current state right away instead of waiting for the first
        // listener callback.
        showOffline(!NetworkMonitor.online)

        Watchdog.schedule(this)
        UpdateChecker.checkSoon(this)

        // A null saved state means a fresh launch, so a rotation or restartApp's recreate() does
        // not open the welcome screen again.
        if (savedInstanceState == null && !Prefs(this).welcomeDone) {
            startActivity(Intent(this, WelcomeActivity::class.java))
        }
    }

    private fun addOfflineBanner() {
        // The banner is overlaid on the content FrameLayout at the top. Its elevation keeps it
        // drawn above the WebView.
        val root = findViewById<FrameLayout>(android.R.id.content) ?: return
        val density = resources.displayMetrics.density
        offlineBanner = android.widget.TextView(this).apply {
            text = "No internet \u2013 orders and printing resume when you're back online"
            setTextColor(0xFF16130F.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            // Padding is given in dp and converted to pixels. At density 2.75, 16dp becomes 44px
            // and 10dp becomes 27px, since 27.5 is truncated.
            setPadding(
                (16 * density).toInt(), (10 * density).toInt(),
                (16 * density).toInt(), (10 * density).toInt(),
            )
            setBackgroundColor(0xFFFFB000.toInt())
            elevation = 6 * density
            visibility = View.GONE
        }
        root.addView(
            offlineBanner,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
            ),
        )
    }

    private fun showOffline(show: Boolean) {
        // Does nothing if the banner was never added, for example when the content root was
        // missing.
        offlineBanner?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun load() {
        // Install the bridge before any page script runs, then load as usual.
        findViewById<WebView>(com.getcapacitor.android.R.id.webview)?.let { wv ->
            val nb = NativeBridge(this, wv)
            // Kept so onCreate, which runs after load(), can warn about an outdated WebView.
            bridgeInstalled = nb.install()
            nativeBridge = nb
        }

        // Without Firebase, load the plugin set explicitly and leave out push notifications.
        if (com.google.firebase.FirebaseApp.getApps(this).isEmpty()) {
            val plugins = try {
                // If reading the plugin list from assets throws, an empty list is passed on
                // instead.
                com.getcapacitor.PluginManager(assets).loadPluginClasses()
            } catch (e: Exception) {
                emptyList<Class<out com.getcapacitor.Plugin>>()
            }
            // Filtering is by simple class name, so any plugin class with that name is excluded,
            // whatever its package.
            bridgeBuilder.setPlugins(plugins.filter { it.simpleName != "PushNotificationsPlugin" })
            android.util.Log.i("QrkeyMain", "Firebase not configured: push notifications off")
        }

        // Builds the bridge from bridgeBuilder, including any plugin list set above.
        super.load()
    }

    /**
     * Pads the content inside the system bars, display cutout and keyboard,
     * and consumes those insets.
     */
    private fun keepPosInsideSystemBars() {
        val root = window.decorView
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        val typeMask = WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout()
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(typeMask)
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding uses the larger inset. With a 48px navigation bar and an 800px
            // keyboard it is 800px; with the keyboard hidden it is 48px.
            v.updatePadding(
                left = bars.left,
                top = bars.top,
                right = bars.right,
                // The keyboard when shown, otherwise the navigation bar.
                bottom = maxOf(bars.bottom, ime.bottom),
            )
            // Returns the insets with these types zeroed, so child views such as the WebView do
            // not pad for them a second time.
            WindowInsetsCompat.Builder(insets)
                .setInsets(typeMask, Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build()
        }
        // Requests an insets pass now, so the padding is applied without waiting for the next
        // layout change.
        root.requestApplyInsets()
    }

    override fun onResume() {
        super.onResume()
        // Re-registered on every resume, so AppState points at the most recently resumed instance.
        AppState.mainActivity = WeakReference(this)
        val prefs = Prefs(this)
        if (prefs.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Any stored value other than "portrait" or "landscape" leaves the orientation
        // unspecified.
        requestedOrientation = when (prefs.orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // textZoom is a percentage, where 100 is normal size.
        bridge?.webView?.settings?.textZoom = prefs.textZoom
        // The app is in front: stop the audible alert.
        AlertPlayer.stop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent() calls see this one.
        setIntent(intent)
        // handleDeepLink is called only here, so the extras of the intent that first created the
        // activity are not acted on.
        handleDeepLink(intent)
    }

    /**
     * Opens the intent's in-app URL or reloads the page, as asked by its extras,
     * then consumes those extras.
     */
    private fun handleDeepLink(intent: Intent?) {
        val wv = bridge?.webView ?: return

        val url = intent?.getStringExtra(EXTRA_OPEN_URL)
        // A URL that fails the in-app check falls through to the reload test, so it can still
        // trigger a reload if EXTRA_RELOAD is true.
        if (url != null && ServerConfig.isInAppUrl(url)) {
            wv.loadUrl(url)
        } else if (intent?.getBooleanExtra(EXTRA_RELOAD, false) == true) {
            wv.reload()
        }

        // Consume them so they are not acted on again.
        intent?.removeExtra(EXTRA_OPEN_URL)
        // Consumption works on the Intent object, which setIntent made the activity's current
        // intent.
        intent?.removeExtra(EXTRA_RELOAD)
    }

    private fun onDownload(url: String?, mimeType: String?) {
        if (url == null) return
        // http and https links open in a Custom Tab. Any other scheme, such as blob: or data:,
        // only shows a toast.
        if (url.startsWith("https://") || url.startsWith("http://")) {
            val u = Uri.parse(url)
            Links.openCustomTab(this, u)
        } else {
            // Other schemes are not supported yet.
            Toast.makeText(
                this,
                "This file can't be downloaded in the app yet. Use Share or open it on a computer.",
                Toast.LENGTH_LONG,
            ).show()
            // Only the scheme is logged. If the URL has no colon, substringBefore returns the
            // whole string.
            android.util.Log.i("QrkeyMain", "unsupported download scheme ${url.substringBefore(':')} ($mimeType)")
        }
    }

    fun hardReload() {
        bridge?.webView?.reload()
    }

    fun restartApp() {
        // recreate() destroys this instance and rebuilds it with saved state, so onDestroy's
        // ownership check and the welcome-screen guard both apply.
        recreate()
    }

    fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    fun openPrinters() {
        startActivity(Intent(this, PrintersActivity::class.java))
    }

    fun openPopup(title: String, url: String) {
        startActivity(
            Intent(this, PopupActivity::class.java)
                .putExtra("url", url)
                .putExtra("title", title),
        )
    }

    /** Shows a native dialog with the non-blank parts of the message. */
    fun showMessage(title: String, message: String, subtitle: String) {
        // Avoids building a dialog on an activity that is finishing or already destroyed.
        if (isFinishing || isDestroyed) return
        // For message "Paid" and a blank subtitle, the body is just "Paid". When both are
        // non-blank, they are joined with a blank line between them.
        MaterialAlertDialogBuilder(android.view.ContextThemeWrapper(this, R.style.AppTheme_Native))
            .setTitle(title)
            .setMessage(listOf(message, subtitle).filter { it.isNotBlank() }.joinToString("\n\n"))
            .setPositiveButton("Dismiss", null)
            .show()
    }

    override fun onDestroy() {
        NetworkMonitor.remove(networkListener)
        // Detaches the bridge before dropping the reference, so no code can reach a bridge tied to
        // a destroyed WebView.
        nativeBridge?.detach()
        nativeBridge = null
        // Only clear our own registration: a newer instance may already have registered.
        if (AppState.mainActivity?.get() === this) AppState.mainActivity = null
        super.onDestroy()
    }

    companion object {
        /**
         * Extra keys that handleDeepLink reads and then removes from the current intent.
         */
        const val EXTRA_OPEN_URL = "in.qrkey.webclient.OPEN_URL"
        const val EXTRA_RELOAD = "in.qrkey.webclient.RELOAD"
    }
}
