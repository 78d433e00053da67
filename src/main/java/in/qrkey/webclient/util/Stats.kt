package `in`.qrkey.webclient.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight on-device counters for the main-screen "today" line. Kept to a plain
 * SharedPreferences blob resetting when the calendar date changes — no database for a
 * three-number number. Pure increments; reads do the date rollover lazily.
 */
object Stats {
    data class Today(val orders: Int, val printed: Int, val failed: Int)

    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("qrkey_stats", Context.MODE_PRIVATE)
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Synchronized so two bumps can't both read the same count and lose one.
     */
    @Synchronized private fun bump(c: Context, key: String) {
        val s = sp(c)
        val e = s.edit()
        if (s.getString("day", null) != today()) e.clear().putString("day", today())
        /**
         * The clear queued on e isn't visible through s until apply, so this re-reads the stored
         * day; on a new day the count restarts at 0.
         */
        val fresh = if (s.getString("day", null) == today()) s.getInt(key, 0) else 0
        e.putInt(key, fresh + 1).apply()
    }

    fun order(c: Context) = bump(c, "orders")
    fun printed(c: Context) = bump(c, "printed")
    fun failed(c: Context) = bump(c, "failed")

    fun today(c: Context): Today {
        val s = sp(c)
        if (s.getString("day", null) != today()) return Today(0, 0, 0)
        return Today(s.getInt("orders", 0), s.getInt("printed", 0), s.getInt("failed", 0))
    }
}
