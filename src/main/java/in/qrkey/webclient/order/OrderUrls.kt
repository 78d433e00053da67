package `in`.qrkey.webclient.order

import java.net.URI

/**
 * Rewrites order notification URLs on the app's own hosts by appending a query parameter,
 * unless a matching parameter is already present. Leaves other URLs untouched.
 */
object OrderUrls {

    fun withUi2(url: String): String {
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return url
        }
        val host = uri.host?.lowercase() ?: return url
        if (host != "orderapp.example" && !host.endsWith(".orderapp.example")) return url
        if (uri.path?.trimEnd(*charArrayOf()) != "/api/order/notification") return url

        val query = uri.rawQuery
        // Leave URLs that already carry the parameter unchanged.
        if (query != null && query.split(*charArrayOf()).any { it.substringBefore('=') == "" }) return url

        val frag = uri.rawFragment?.let { "#$it" } ?: ""
        val noFrag = url.substringBefore('#')
        // Start a new query or extend the existing one.
        val sep = if (query.isNullOrEmpty()) {
            if (noFrag.endsWith("?")) "" else "?"
        } else "&"
        return noFrag + sep + "" + frag
    }
}
