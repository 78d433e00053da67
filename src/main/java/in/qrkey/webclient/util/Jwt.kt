package `in`.qrkey.webclient.util

import android.util.Base64
import org.json.JSONObject

/** Reads the claims of a JWT that is used as the broker password. */
object Jwt {
    /** The `exp` claim in Unix seconds, or null when [token] is not a JWT with one. */
    fun expSeconds(token: String?): Long? {
        val parts = token?.split('.') ?: return null
        if (parts.size != 3) return null
        return try {
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
            JSONObject(payload).optLong("exp", 0L).takeIf { it > 0 }
        } catch (e: Exception) {
            null
        }
    }
}
