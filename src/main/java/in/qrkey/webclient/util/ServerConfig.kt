/*
 * Chooses the POS start address from Prefs and decides which URIs count as the POS's own.
 * serverUrl maps server_mode to a fixed address, or to a custom one that must pass
 * normalizeCustomUrl, falling back to beta. buildCapConfig feeds that address into Capacitor with
 * a navigation allow-list. isBridgeOrigin and isInAppUrl apply one host test to pages.
 */
package `in`.qrkey.webclient.util

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.getcapacitor.CapConfig
import java.net.URI

/** Which POS address the app loads, and which pages count as the app's own. */
object ServerConfig {
    private const val DOMAIN = "qrkey.in"
    const val BETA_URL = "https://beta-web.qrkey.in"
    const val PRODUCTION_URL = "https://web.qrkey.in"

    /** The one origin rule of the page bridge: https pages on the POS domain's subdomains. */
    private const val BRIDGE_RULE = "https://*.$DOMAIN"

    /** The address chosen in Settings: beta unless production or a custom address was picked. */
    fun serverUrl(context: Context): String {
        val prefs = Prefs(context)
        return when (prefs.serverMode) {
            "production" -> PRODUCTION_URL
            "custom" -> normalizeCustomUrl(prefs.customUrl) ?: BETA_URL
            else -> BETA_URL
        }
    }

    /** Capacitor's config: the POS loads from [serverUrl], and navigation stays on its domain. */
    fun buildCapConfig(activity: Activity): CapConfig =
        CapConfig.Builder(activity)
            .setServerUrl(serverUrl(activity))
            .setAllowNavigation(arrayOf("*.$DOMAIN"))
            .create()

    fun isInAppUrl(url: String): Boolean = isBridgeOrigin(Uri.parse(url))

    @Suppress("UNUSED_PARAMETER")
    fun bridgeOriginRules(context: Context): Set<String> = setOf(BRIDGE_RULE)

    /**
     * The host must end with ".qrkey.in", dot included, so lookalikes such as evilqrkey.in fail. A
     * port of -1 means none was given.
     */
    fun isBridgeOrigin(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host?.lowercase()?.endsWith(".$DOMAIN") == true &&
            (uri.port == -1 || uri.port == 443)

    /** The custom POS address as https://host[/path] on a subdomain of the POS domain, or null. */
    fun normalizeCustomUrl(text: String): String? {
        // java.net.URI throws on malformed text. Text without a scheme, e.g. shop.qrkey.in, parses
        // but has no host, so the next line returns null.
        val uri = try { URI(text.trim()) } catch (e: Exception) { return null }
        val host = uri.host?.lowercase() ?: return null
        if (!uri.scheme.equals("https", true) || !host.endsWith(".$DOMAIN") || uri.userInfo != null) return null
        if (uri.port != -1 && uri.port != 443) return null
        return "https://$host" + (uri.rawPath ?: "").trimEnd('/')
    }
}
