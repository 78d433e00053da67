/*
 * Starts the app as a user launch would, and prints the resulting state instead of asserting it.
 * The printout covers the Application class, MainActivity's lifecycle state, the URL the WebView
 * loaded, whether the welcome tour started and the latest toast.
 */
package `in`.qrkey.webclient

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: Robolectric creates QrkeyApp from the manifest and brings MainActivity to resumed,
 * as Android would, then this prints what came up. A launcher, run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // prepare must run before the activity is built, so that the WebView package and the
        // startup provider exist.
        Host.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper is drained, so posted start-up work has run before the printout.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("== QRkey Merchant started ==")
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        println("MainActivity: ${activity.lifecycle.currentState}")
        println("POS loaded in the WebView: ${shadowOf(activity.bridge.webView).lastLoadedUrl}")
        // Reading nextStartedActivity consumes it, so a second read here would give null.
        println("Welcome tour opened: ${shadowOf(activity).nextStartedActivity?.component?.className ?: "no"}")
        println("Toast: ${ShadowToast.getTextOfLatestToast() ?: "none"}")
    }
}
