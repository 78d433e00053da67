package `in`.qrkey.webclient.util

/**
 * Pure scrubbing + rate-limit rules for [Telemetry], separated out so they can be tested
 * without the Android/Sentry runtime.
 */
object TelemetryRules {
    const val RATE_WINDOW_MS = 10 * 60 * 1000L

    private val AUTH_KEY = Regex("(qrkeyAuthKey=)[^&\\s\"'#]*", RegexOption.IGNORE_CASE)
    private val BEARER = Regex("(Bearer\\s+)\\S+", RegexOption.IGNORE_CASE)
    /** JSON Web Token shape: three base64url segments, dot-separated. */
    private val JWT = Regex("\\b[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b")
    /** Everything after `?` or `#` in anything that looks like a URL — the server URL we
     *  load IS query-auth (`?qrkeyAuthKey=`), so scrub whole URLs too, not just the key. */
    private val URL_QUERY = Regex("(https?://[^\\s?#\"'<>]+)[?#][^\\s\"'<>]*", RegexOption.IGNORE_CASE)

    /** Redact secrets from free text: auth query params, bearer tokens, JWTs, and the query
     *  string of any URL. Safe to call with null. */
    fun scrub(text: String?): String? {
        if (text == null) return null
        var s = text
        s = s.replace(AUTH_KEY) { it.groupValues[1] + "[Filtered]" }
        s = s.replace(BEARER) { it.groupValues[1] + "[Filtered]" }
        // A match is at least 26 chars; only those over 40 are replaced, leaving shorter dotted
        // identifiers intact.
        s = s.replace(JWT) { m -> if (m.value.length > 40) "[jwt]" else m.value }
        s = s.replace(URL_QUERY) { it.groupValues[1] + "?[Filtered]" }
        return s
    }

    /** Strip query string + fragment from a URL (any query param can carry an auth key). */
    fun stripUrl(url: String?): String? {
        if (url == null) return null
        // Cuts at '#' then '?': "a?b#c" gives "a"; scrub then handles tokens left in the path.
        return scrub(url.substringBefore('#').substringBefore('?'))
    }

    /**
     * Per-key time gate. Conditions (a tunnel wobbling, logins refused) repeat every few
     * seconds; without this one bad period becomes a flood of identical events. Keyed by
     * condition name — "print-failed" is one key no matter how many bills fail — and it
     * only suppresses repeats, never the first occurrence.
     */
    class RateLimiter(private val windowMs: Long = RATE_WINDOW_MS) {
        private val last = HashMap<String, Long>()

        /** True if an event for [kind] may be sent at [nowMs]; records it when allowed. */
        @Synchronized
        fun allow(kind: String, nowMs: Long): Boolean {
            val prev = last[kind]
            // With prev 0 and a 600000 ms window, 599999 is refused and 600000 allowed. Refusals
            // don't move prev, so a steady repeat sends once per window.
            if (prev != null && nowMs - prev < windowMs) return false
            last[kind] = nowMs
            return true
        }
    }
}
