package `in`.qrkey.webclient.ui.kit

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.util.PermissionGate

/**
 * Base of the app's native screens: a top bar with the title and a back or close button, a
 * scrolling [body] that each screen fills, and an optional footer below it.
 */
abstract class NativeScreen : AppCompatActivity() {

    enum class Nav { BACK, CLOSE }

    /**
     * Minutes this screen is kept after the user leaves it; coming back later closes it, so an old
     * screen does not stand in front of the POS. -1 keeps it until the user closes it.
     */
    open val keep: Int = 30

    val ui by lazy { Ui(this) }
    val permissions = PermissionGate(this)

    lateinit var body: LinearLayout
        private set
    private lateinit var footer: LinearLayout
    private var leftAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreen(null)
    }

    override fun onStop() {
        leftAt = SystemClock.elapsedRealtime()
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        if (keep >= 0 && SystemClock.elapsedRealtime() - leftAt > keep * 60_000L) finish()
    }

    /** Starts the screen afresh: the top bar, an empty body and no footer. */
    fun setScreen(title: String?, nav: Nav = Nav.BACK) {
        val bar = ui.row().apply {
            setPadding(ui.dp(4), ui.dp(4), ui.dp(16), ui.dp(4))
            if (nav == Nav.BACK) addView(ui.iconButton(R.drawable.ic_back, "Back") { onBackPressedDispatcher.onBackPressed() })
            else addView(ui.iconButton(R.drawable.ic_close, "Close") { finish() })
            if (title != null) addView(ui.heading(title).apply { setPadding(ui.dp(8), 0, 0, 0) }, ui.weight1())
        }
        body = ui.column().apply { setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(24)) }
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(body) }
        footer = ui.column().apply {
            setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(12))
            visibility = View.GONE
        }
        setContentView(ui.column().apply {
            addView(bar)
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(footer)
        })
    }

    /** Puts [views] below the body, outside the scrolling part. */
    fun showFooter(vararg views: View) {
        footer.removeAllViews()
        views.forEach { footer.addView(it) }
        footer.gravity = Gravity.CENTER_HORIZONTAL
        footer.visibility = View.VISIBLE
    }

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * startActivity throws when no app handles the intent. The toast replaces that crash.
     */
    fun open(i: Intent) { try { startActivity(i) } catch (e: Exception) { toast("No app can open this") } }
}
