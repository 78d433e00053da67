package `in`.qrkey.webclient.mqtt

import kotlin.random.Random

/**
 * Exponential reconnect backoff with equal jitter: base 1 s, doubling, capped at
 * 30 s. Jitter spreads reconnect storms when the broker restarts.
 */
class Backoff(
    private val baseMs: Long = 1_000,
    private val maxMs: Long = 30_000,
    private val random: Random = Random.Default,
) {
    var attempt: Int = 0
        private set

    /** Returns the next sleep in ms (jittered) and advances the attempt counter. */
    fun nextDelayMs(): Long {
        // The attempt is capped at 20 before shifting so the Long can't overflow. For example,
        // attempt 3 gives 1000 shl 3 = 8000 ms, and attempt 5 gives 32000, capped to 30000.
        val exp = (baseMs shl attempt.coerceAtMost(20)).coerceAtMost(maxMs)
        attempt++
        // Equal-jitter: half the window is guaranteed, the rest is random.
        val half = exp / 2
        // The result lies in [half, exp], because nextLong's bound is exclusive. For exp 8000 that
        // is 4000 to 8000 ms.
        return half + if (half > 0) random.nextLong(1 + half) else 0
    }

    fun reset() {
        attempt = 0
    }
}
