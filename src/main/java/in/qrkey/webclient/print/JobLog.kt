package `in`.qrkey.webclient.print

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Persisted print-job history (last [MAX] entries): status, POS name, printer name, error,
 * time and the original payload for re-printing.
 */
class JobLog(context: Context) {

    private val file = File(context.applicationContext.filesDir, "print_jobs.json")

    data class Entry(
        val id: String,
        val at: Long,
        val status: String,
        val posName: String,
        val printerName: String,
        val error: String?,
        val job: String?
    ) {
        /** Only failed / late / paused (skipped) jobs can be re-printed. */
        val canPrintAgain: Boolean
            get() = job != null && status in setOf(FAILED, LATE, PAUSED)

        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("at", at).put("status", status)
            .put("posName", posName).put("printerName", printerName)
            .put("error", error ?: JSONObject.NULL)
            .put("job", job ?: JSONObject.NULL)

        companion object {
            // Missing string fields become "" and a missing "at" becomes 0. isNull is true for
            // both an absent key and an explicit null, so either gives a null error or job.
            fun fromJson(o: JSONObject) = Entry(
                o.optString("id"), o.optLong("at"), o.optString("status"),
                o.optString("posName"), o.optString("printerName"),
                if (o.isNull("error")) null else o.optString("error"),
                if (o.isNull("job")) null else o.optString("job")
            )
        }
    }

    fun list(): List<Entry> = synchronized(LOCK) { read() }

    fun get(id: String): Entry? = list().firstOrNull { it.id == id }

    /** Prepend an entry; returns its id. Trims to [MAX]. */
    fun add(status: String, posName: String, printerName: String,
            error: String? = null, job: JSONObject? = null): String = synchronized(LOCK) {
        val entry = Entry(UUID.randomUUID().toString(), System.currentTimeMillis(), status,
            posName, printerName, error, job?.toString())
        // Newest entries come first. With 20 stored entries, adding one keeps the new entry plus
        // the 19 most recent and drops the oldest.
        write((listOf(entry) + read()).take(MAX))
        entry.id
    }

    /** Update status (+ optional printer/error) of an existing entry. The retry payload is
     *  dropped unless [keepJob]; by default it is kept for every status except [PRINTED]. */
    fun update(id: String, status: String, printerName: String? = null, error: String? = null,
               keepJob: Boolean = status != PRINTED) = synchronized(LOCK) {
        write(read().map {
            // An unknown id rewrites the list unchanged. For a match, error is always replaced, so
            // passing null clears an earlier error; printerName is only replaced when non-null.
            if (it.id == id) it.copy(status = status, at = System.currentTimeMillis(),
                printerName = printerName ?: it.printerName, error = error,
                job = if (keepJob) it.job else null) else it
        })
    }

    /**
     * A missing file, unreadable JSON or any other exception yields an empty list. The next add or
     * update then rewrites the file starting from that empty list.
     */
    private fun read(): List<Entry> = try {
        if (!file.exists()) emptyList() else {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Entry::fromJson) }
        }
    } catch (e: Exception) { emptyList() }

    /**
     * The log is written to a ".tmp" sibling and then renamed over the real file, so a
     * half-written write never replaces the existing log. Write errors are swallowed.
     */
    private fun write(list: List<Entry>) = try {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(JSONArray(list.map { it.toJson() }).toString())
        tmp.renameTo(file)
    } catch (e: Exception) { /* best-effort */ }

    companion object {
        const val MAX = 20
        const val PRINTED = "printed"
        const val FAILED = "failed"     // re-printable
        const val PRINTING = "printing"
        const val PAUSED = "paused"     // not printed (re-printable)
        const val LATE = "late"         // not printed (re-printable)
        const val TEST = "test"
        const val DUPLICATE = "duplicate" // same job arrived again — skipped

        /**
         * LOCK lives in the companion, so every JobLog instance in the process shares it. That
         * serializes each read-modify-write of the single file, so two concurrent adds cannot drop
         * each other's entry.
         */
        private val LOCK = Any()

        fun label(status: String) = when (status) {
            PRINTED -> "Printed"
            FAILED -> "Failed"
            PRINTING -> "Printing…"
            PAUSED -> "Paused – not printed"
            LATE -> "Late – not printed"
            TEST -> "Test print"
            DUPLICATE -> "Duplicate – skipped"
            else -> status
        }
    }
}
