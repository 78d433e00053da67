package `in`.qrkey.webclient.util

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** EventLog - in-app event log, and the mirror of every line to logcat so reports
 *  stay greppable with `adb logcat -s QrkeyConn QrkeyApp`. The app log is a
 *  superset: every connection line also lands in it. Persisted so it survives
 *  app restarts. */
object EventLog {
    private const val CONN_MAX = 50
    private const val APP_MAX = 200

    private val conn = ArrayDeque<Pair<Long, String>>()   // (epochMs, message)
    private val app = ArrayDeque<Pair<Long, String>>()
    /**
     * Stays null until init; before that prefs() is null, so entries are kept only in memory and
     * are not saved.
     */
    private var ctx: Context? = null

    /** Call once at startup; loads any persisted entries. */
    fun init(context: Context) {
        synchronized(this) {
            // The application context is stored so the singleton does not keep an Activity alive.
            ctx = context.applicationContext
            load("conn", conn)
            load("app", app)
        }
    }

    fun connection(msg: String) {
        Log.i("QrkeyConn", msg)
        Telemetry.breadcrumb("connection", msg)
        add("conn", conn, CONN_MAX, msg)
        add("app", app, APP_MAX, "[connection] $msg")
    }

    fun app(msg: String) {
        Log.i("QrkeyApp", msg)
        add("app", app, APP_MAX, msg)
    }

    /** Newest first. */
    fun connectionEntries(): List<Pair<Long, String>> = synchronized(this) { conn.toList().reversed() }
    fun appEntries(): List<Pair<Long, String>> = synchronized(this) { app.toList().reversed() }

    fun format(entries: List<Pair<Long, String>>): String {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; times use the
        // device time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return entries.joinToString("\n") { (t, m) -> "${fmt.format(Date(t))}  $m" }
    }

    // --- internals (save and load run under the lock) ---

    private fun add(key: String, q: ArrayDeque<Pair<Long, String>>, max: Int, msg: String) {
        synchronized(this) {
            q.addLast(System.currentTimeMillis() to msg)
            // Drops the oldest entries beyond the cap; the 51st connection line removes the first
            // one.
            while (q.size > max) q.removeFirst()
            // Every add rewrites the whole queue as JSON; apply() writes asynchronously.
            save(key, q)
        }
    }

    private fun prefs() = ctx?.getSharedPreferences("qrkey_logs", Context.MODE_PRIVATE)

    private fun save(key: String, q: ArrayDeque<Pair<Long, String>>) {
        val arr = JSONArray()
        for ((t, m) in q) arr.put(JSONObject().put("t", t).put("m", m))
        prefs()?.edit()?.putString(key, arr.toString())?.apply()
    }

    private fun load(key: String, q: ArrayDeque<Pair<Long, String>>) {
        val arr = try {
            // Unreadable or corrupt stored JSON yields an empty log instead of an exception.
            JSONArray(prefs()?.getString(key, "[]") ?: "[]")
        } catch (_: Throwable) {
            JSONArray()
        }
        // Replaces the in-memory entries, so anything logged before init is discarded.
        q.clear()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing "t" reads as 0 and a missing "m" as an empty string.
            q.addLast(o.optLong("t") to o.optString("m"))
        }
    }
}
