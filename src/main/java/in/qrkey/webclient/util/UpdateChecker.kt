package `in`.qrkey.webclient.util

import android.content.Context
import `in`.qrkey.webclient.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * In-app self-updates: the app polls a small latest.json of this shape:
 *
 * {
 *   "version": "3.2.0",
 *   "android": {
 *     "versionCode": 5,
 *     "versionName": "3.2",
 *     "url": "https://downloads.example/apps/android/app-3.2.apk",
 *     "notes": "what's new, one line"
 *   }
 * }
 *
 * Only an update with a higher versionCode than this build's is reported.
 */
object UpdateChecker {
    private const val URL_LATEST = "https://downloads.example/apps/latest.json"

    data class Update(val versionCode: Int, val versionName: String, val url: String, val notes: String)

    /**
     * One worker thread, so checks queue up and never write prefs concurrently.
     */
    private val exec = Executors.newSingleThreadExecutor()

    /** Last check's answer from prefs (null = up to date or not yet checked). */
    fun current(context: Context): Update? {
        val raw = Prefs(context).updateAvailable ?: return null
        /**
         * Re-checks against this build's code, so a cached answer no newer than the installed
         * build is ignored.
         */
        return parse(JSONObject(raw)).takeIf { it != null && it.versionCode > BuildConfig.VERSION_CODE }
    }

    internal fun parse(o: JSONObject): Update? {
        val code = o.optInt("versionCode", 0)
        val url = o.optString("url")
        // A non-positive code or a non-https URL means no update; versionName falls back to the
        // code as text.
        if (code <= 0 || !url.startsWith("https://")) return null
        return Update(code, o.optString("versionName", code.toString()), url, o.optString("notes"))
    }

    /**
     * Poll at most every 12h. [done] runs on the calling thread when the cached answer is
     * used, otherwise on the background thread; if a strictly newer version was found (or
     * re-found from cache) it gets the Update, else null.
     */
    fun checkSoon(context: Context, force: Boolean = false, done: ((Update?) -> Unit)? = null) {
        val app = context.applicationContext
        val prefs = Prefs(app)
        // 12 h is 43,200,000 ms; force skips this gate.
        if (!force && System.currentTimeMillis() - prefs.updateCheckedAt < 12 * 3600_000L) {
            done?.invoke(current(app)); return
        }
        exec.execute {
            var update: Update? = null
            try {
                val conn = (URL(URL_LATEST).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000
                }
                try {
                    // Non-2xx responses and a body without "android" both leave update null.
                    if (conn.responseCode in 200..299) {
                        val json = conn.inputStream.bufferedReader().use { it.readText() }
                        JSONObject(json).optJSONObject("android")?.let { update = parse(it) }
                    }
                } finally { conn.disconnect() }
            } catch (_: Exception) {
                // Offline / DNS / timeout — keep the cached answer and just try again next time.
                update = current(app)
            }
            // Stamped even after a failed fetch, so an offline device waits another 12 h unless
            // forced.
            prefs.updateCheckedAt = System.currentTimeMillis()
            update = update?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            // null is passed when nothing newer was found, or the fetch failed with none cached.
            prefs.updateAvailable = update?.let {
                JSONObject().put("versionCode", it.versionCode).put("versionName", it.versionName)
                    .put("url", it.url).put("notes", it.notes).toString()
            }
            done?.invoke(update)
        }
    }
}
