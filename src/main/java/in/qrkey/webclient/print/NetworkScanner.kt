package `in`.qrkey.webclient.print

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Discovers network printers (RAW port 9100 by default) by sweeping the local /24 subnet.
 * A short connect-timeout keeps a sweep to a few seconds.
 */
object NetworkScanner {

    @Volatile
    var lastFound: List<String> = emptyList()
        private set

    /** First non-loopback, non-link-local IPv4 of a Wi-Fi or Ethernet network, or null. */
    fun localIpv4(context: Context): Inet4Address? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null

        // allNetworks can include other networks; the transport filter keeps only Wi-Fi / Ethernet.
        (listOfNotNull(cm.activeNetwork) + cm.allNetworks.toList())
            .distinct()
            .forEach { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@forEach
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return@forEach
                }
                val lp = cm.getLinkProperties(network) ?: return@forEach
                lp.linkAddresses
                    .mapNotNull { it.address as? Inet4Address }
                    .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                    ?.let { return it }
            }

        return null
    }

    /** Probe every host of the local /24 on [port]; returns the reachable IPs sorted by last octet. */
    fun scan(context: Context, port: Int = 9100, timeoutMs: Int = 400): List<String> {
        // Only the no-LAN case resets lastFound. An unparsable address returns empty but leaves
        // the previous result.
        val me = localIpv4(context) ?: return emptyList<String>().also { lastFound = it } // not on a LAN
        val parts = me.hostAddress?.split(".") ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val prefix = parts.take(3).joinToString(".")

        // With 64 threads, the 253 probes run in about four waves. At the 400 ms default, the
        // worst case is roughly 1.6 s.
        val pool = Executors.newFixedThreadPool(64)
        val found = Collections.synchronizedList(ArrayList<String>())
        try {
            // Probes hosts .1 to .254, skipping the .0 and .255 addresses. The /24 is assumed
            // whatever the interface's real prefix length is.
            for (i in 1 until 255) {
                val ip = "$prefix.$i"
                if (ip == me.hostAddress) continue
                pool.execute {
                    try {
                        Socket().use { socket ->
                            socket.connect(InetSocketAddress(ip, port), timeoutMs)
                            found.add(ip)
                        }
                    } catch (e: IOException) {
                        // closed port or unreachable host
                    }
                }
            }
        } finally {
            pool.shutdown()
            // Waits at most 30 s. Whatever probes have succeeded by then are the result.
            pool.awaitTermination(30, TimeUnit.SECONDS)
        }
        // Sorting numerically puts .9 before .10; a string sort would put .10 first.
        val sorted = found.sortedBy { it.substringAfterLast('.').toIntOrNull() ?: 0 }
        lastFound = sorted
        return sorted
    }
}
