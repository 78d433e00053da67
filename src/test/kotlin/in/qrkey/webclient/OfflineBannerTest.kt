/*
 * Checks that MainActivity's "No internet" banner follows the network. The test calls the
 * registered network callbacks by hand through the shadow ConnectivityManager: first onLost, then
 * onAvailable for the same network.
 */
package `in`.qrkey.webclient

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineBannerTest {
    @Test fun bannerShowsWhenTheNetworkGoesAndHidesWhenItComesBack() {
        Host.prepare()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The banner is the first TextView whose text starts with "No internet".
        val banner = main.window.decorView.tree().filterIsInstance<TextView>().first { it.text.startsWith("No internet") }
        assertEquals(View.GONE, banner.visibility)
        val cm = main.getSystemService(ConnectivityManager::class.java)!!
        // The shadow's active network is the one lost and restored, so the loss matches the
        // network that is current.
        val network = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        idle()
        assertEquals(View.VISIBLE, banner.visibility)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        idle()
        assertEquals(View.GONE, banner.visibility)
    }
}
