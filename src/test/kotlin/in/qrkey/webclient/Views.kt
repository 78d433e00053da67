package `in`.qrkey.webclient

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Finding and tapping what a screen shows, and waiting for work done off the main thread. */
fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

fun Activity.texts(): List<String> =
    window.decorView.tree().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

/** Taps the view showing [text], or the nearest clickable view around it. */
fun Activity.tap(text: String) {
    var v: View = window.decorView.tree().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** A POS page on the bridge: sends messages to the app and keeps what the app posts back. */
class PageProxy : androidx.webkit.JavaScriptReplyProxy() {
    val received = java.util.concurrent.CopyOnWriteArrayList<org.json.JSONObject>()

    override fun postMessage(message: String) { received += org.json.JSONObject(message) }
    override fun postMessage(arrayBuffer: ByteArray) {}

    fun send(main: MainActivity, msg: org.json.JSONObject, origin: String = "https://beta-web.qrkey.in") =
        main.nativeBridge!!.onPostMessage(main.bridge.webView, androidx.webkit.WebMessageCompat(msg.toString()),
            android.net.Uri.parse(origin), true, this)

    fun reply(channel: String) = received.firstOrNull { it.optString("channel") == channel }?.get("arg")
}
