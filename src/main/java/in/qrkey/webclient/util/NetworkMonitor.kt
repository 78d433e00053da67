/*
 * Tracks the system's default network through one callback registered on the first start call, and
 * fans changes out to listeners. The last network seen is kept in current under the object's lock,
 * which is how a change of network is told apart from a loss.
 */
package `in`.qrkey.webclient.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.CopyOnWriteArrayList

/** Follows the default network and tells listeners when it comes, goes or changes to another one. */
object NetworkMonitor {
    fun interface Listener {
        /** [switched] is true when a new default network replaced another one that was up. */
        fun onChange(online: Boolean, switched: Boolean)
    }

    @Volatile var online: Boolean = true
        private set

    private val listeners = CopyOnWriteArrayList<Listener>()
    private var started = false
    private var current: Network? = null

    fun start(context: Context) {
        synchronized(this) {
            // Only the first call registers; later calls return at once, even with another
            // context.
            if (started) return
            started = true
        }
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        current = cm.activeNetwork
        online = current != null
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val switched = synchronized(this@NetworkMonitor) {
                    val was = current
                    current = network
                    // switched is true only when a different network was already current, e.g.
                    // mobile data becoming default while Wi-Fi was up. The first network after
                    // none gives false.
                    was != null && was != network
                }
                online = true
                // Listeners run on the callback's thread, outside the lock.
                listeners.forEach { it.onChange(true, switched) }
            }

            override fun onLost(network: Network) {
                synchronized(this@NetworkMonitor) {
                    // A loss of a network other than the current one is ignored, so listeners are
                    // not told offline while a newer default is up.
                    if (current != null && current != network) return
                    current = null
                }
                online = false
                listeners.forEach { it.onChange(false, false) }
            }
        })
    }

    fun add(l: Listener) { listeners += l }
    fun remove(l: Listener) { listeners -= l }
}
