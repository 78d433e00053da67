@file:JvmName("UiKt")

package `in`.qrkey.webclient.ui.kit

import android.text.format.DateUtils

/**
 * Zero or negative means no timestamp. Any difference under a minute, including a future at, reads
 * "just now".
 */
fun relativeTime(at: Long, now: Long = System.currentTimeMillis()): String =
    if (at <= 0) "never" else if (now - at < 60_000) "just now"
    else DateUtils.getRelativeTimeSpanString(at, now, DateUtils.MINUTE_IN_MILLIS).toString()
