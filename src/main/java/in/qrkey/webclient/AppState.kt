package `in`.qrkey.webclient

import java.lang.ref.WeakReference

object AppState {
    /** Number of activities currently started. */
    var startedActivities: Int = 0
    val isForeground: Boolean get() = startedActivities > 0

    // Held weakly so the singleton does not keep an Activity alive.
    var mainActivity: WeakReference<MainActivity>? = null

    /**
     * Returns null once the activity is finishing or destroyed, not only after it is collected.
     */
    fun main(): MainActivity? = mainActivity?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
}
