package `in`.qrkey.webclient.bubble

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import `in`.qrkey.webclient.MainActivity
import `in`.qrkey.webclient.order.OrderInfo
import `in`.qrkey.webclient.ui.kit.Ui
import `in`.qrkey.webclient.util.Prefs

/**
 * The floating order bubble over other apps. It shows while this phone receives orders and the
 * app is not in front; a new order shows on it, and a tap opens the app.
 */
object OrderBubble {
    private val main = Handler(Looper.getMainLooper())
    private var serviceRunning = false
    private var appInFront = false
    private var app: Context? = null
    private var view: TextView? = null

    /** "Display over other apps" is allowed. */
    fun permitted(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun usable(context: Context): Boolean = Prefs(context).bubbleEnabled && permitted(context)

    fun onServiceStarted(context: Context) = main.post { serviceRunning = true; update(context) }

    fun onServiceStopped() = main.post { serviceRunning = false; hide() }

    fun onAppForeground(context: Context, inFront: Boolean) = main.post { appInFront = inFront; update(context) }

    fun settingsChanged(context: Context) = main.post { update(context) }

    fun onOrder(context: Context, info: OrderInfo) = main.post {
        if (view == null) show(context)
        showOrder(info)
    }

    fun updateOrder(info: OrderInfo) = main.post { showOrder(info) }

    private fun update(context: Context) {
        if (serviceRunning && !appInFront && usable(context)) show(context) else hide()
    }

    private fun showOrder(info: OrderInfo) {
        val detail = listOfNotNull(info.section, info.table?.let { "Table $it" }, info.total, info.subheading)
            .firstOrNull()
        view?.text = listOfNotNull(info.title, detail).joinToString("\n")
    }

    @SuppressLint("SetTextI18n")
    private fun show(context: Context) {
        if (view != null || !permitted(context)) return
        val c = context.applicationContext
        app = c
        val ui = Ui(c)
        val v = ui.text("QRkey", 14f, bold = true).apply {
            background = ui.rounded(0xFFFFB000.toInt(), 28)
            setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
            elevation = ui.dpf(6f)
            setOnClickListener {
                c.startActivity(Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                text = "QRkey"
            }
        }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            x = ui.dp(8)
        }
        try {
            c.getSystemService(WindowManager::class.java)!!.addView(v, lp)
            view = v
        } catch (e: Exception) {
            // Overlay refused by the system: no bubble.
        }
    }

    private fun hide() {
        val v: View = view ?: return
        view = null
        try { app?.getSystemService(WindowManager::class.java)?.removeView(v) } catch (_: Exception) {}
    }
}
