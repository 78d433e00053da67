package `in`.qrkey.webclient.print

/**
 * Pure, dependency-free print rules.
 *
 * A print_id starts with the Unix-ms queue time; its first 10 digits are Unix seconds.
 */
object PrintRules {

    /** Jobs queued longer ago than this count as late. */
    const val LATE_AFTER_MS = 10 * 60_000L

    /** Queue time (epoch ms) from a print_id like 1789585507002-269582, or null if unparseable. */
    fun queuedAtMs(printId: String?): Long? {
        printId ?: return null
        // take the leading digits up to the first non-digit
        val ms = printId.trim().takeWhile { it.isDigit() }
        // Fewer than 10 leading digits cannot hold Unix seconds, e.g. "12345-6" gives null.
        if (ms.length < 10) return null
        // Only the first 10 digits count, e.g. 1789585507002 gives 1789585507 s, returned as
        // 1789585507000 ms.
        val secs = ms.substring(0, 10).toLongOrNull() ?: return null
        // sanity guard: only accept epochs from 2020 to 2100
        return if (secs in 1_577_836_800..4_102_444_800) secs * 1000L else null
    }

    /** True if the job was queued longer ago than LATE_AFTER_MS relative to nowMs. */
    fun isLate(printId: String?, nowMs: Long): Boolean {
        // Unparseable ids never count as late.
        val q = queuedAtMs(printId) ?: return false
        // Strictly greater, so a job exactly 600000 ms old is not late.
        return nowMs - q > LATE_AFTER_MS
    }

    /** Split [size] items into successive index ranges of at most [chunk]. */
    fun chunkRanges(size: Int, chunk: Int): List<IntRange> {
        require(chunk > 0)
        if (size <= 0) return emptyList()
        // E.g. size 5, chunk 2 gives 0..1, 2..3, 4..4.
        return (0 until size step chunk).map { start -> start until minOf(start + chunk, size) }
    }
}
