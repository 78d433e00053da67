package `in`.qrkey.webclient.print

import android.content.Context
import `in`.qrkey.webclient.util.Prefs
import java.util.UUID
import org.json.JSONArray

/**
 * Persists the named printer registry as a single JSON array in its own
 * SharedPreferences file. One printer is the `isDefault` one; the registry
 * always has at most one default.
 */
class PrinterStore(context: Context) {

    /**
     * A separate preferences file keeps the registry and seen-name keys apart from the legacy
     * settings read by Prefs.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("qrkey_printers", Context.MODE_PRIVATE)

    /**
     * Every read through all(), get() and default() runs the legacy migration first, under the
     * shared lock.
     */
    fun all(): List<SavedPrinter> = synchronized(LOCK) {
        migrateLegacy()                     // ensure legacy prefs become entries
        read()
    }

    fun get(id: String): SavedPrinter? = all().firstOrNull { it.id == id }

    fun default(): SavedPrinter? = all().firstOrNull { it.isDefault }

    /** Insert or update by id. Enforces a single default. Returns the saved entry. */
    fun save(p: SavedPrinter): SavedPrinter = synchronized(LOCK) {
        val list = read().toMutableList()
        // A printer that is the only entry becomes default automatically.
        var entry = if (list.all { it.id == p.id }) p.copy(isDefault = true) else p
        val idx = list.indexOfFirst { it.id == p.id }
        if (idx >= 0) list[idx] = entry else list.add(entry)
        if (entry.isDefault) {
            for (i in list.indices) {
                if (list[i].id != entry.id && list[i].isDefault) list[i] = list[i].copy(isDefault = false)
            }
        }
        // Guarantee exactly one default if any exist.
        if (list.isNotEmpty() && list.none { it.isDefault }) {
            list[0] = list[0].copy(isDefault = true)
            // Keep the returned entry in step when it is the one promoted to default.
            if (list[0].id == entry.id) entry = list[0]
        }
        write(list)
        entry
    }

    /**
     * Add a printer if no equivalent (same type + address + port) already
     * exists; the existing one is returned otherwise.
     */
    fun add(name: String, type: String, address: String, port: Int = 9100): SavedPrinter {
        // Addresses match ignoring case, so "aa:bb" and "AA:BB" count as the same printer.
        val existing = all().firstOrNull {
            it.type == type && it.address.equals(address, ignoreCase = true) && it.port == port
        }
        if (existing != null) return existing
        return save(SavedPrinter(id = UUID.randomUUID().toString(), name = name, type = type, address = address, port = port))
    }

    fun delete(id: String) = synchronized(LOCK) {
        val list = read().filter { it.id != id }.toMutableList()
        // Deleting the default promotes the first remaining entry; an unknown id rewrites the list
        // unchanged.
        if (list.isNotEmpty() && list.none { it.isDefault }) list[0] = list[0].copy(isDefault = true)
        write(list)
    }

    fun setDefault(id: String) {
        // An unknown id does nothing.
        val p = get(id) ?: return
        save(p.copy(isDefault = true))
    }

    fun recordResult(id: String, ok: Boolean, message: String) = synchronized(LOCK) {
        val list = read().map {
            if (it.id == id) it.copy(lastOk = ok, lastMessage = message, lastAt = System.currentTimeMillis()) else it
        }
        write(list)
    }

    // ---- recently-seen names ----------------------------------------------

    fun seenNames(): List<String> = synchronized(LOCK) {
        val arr = runCatching { JSONArray(sp.getString(KEY_SEEN, "[]")) }.getOrElse { JSONArray() }
        (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    fun rememberName(name: String) {
        // seenNames() takes the same lock again; JVM monitors are reentrant, so this does not
        // deadlock.
        synchronized(LOCK) {
            val n = name.trim()
            if (n.isEmpty()) return
            // Most recent first with no duplicates, capped at 30; a 31st name drops the oldest.
            val list = (listOf(n) + seenNames().filter { it != n }).take(30)
            sp.edit().putString(KEY_SEEN, JSONArray(list).toString()).apply()
        }
    }

    // ---- persistence -------------------------------------------------------

    private fun read(): List<SavedPrinter> {
        // Unparseable JSON reads as an empty registry, and array elements that are not objects are
        // skipped.
        val arr = runCatching { JSONArray(sp.getString(KEY_PRINTERS, "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> SavedPrinter.fromJson(o) } }
    }

    private fun write(list: List<SavedPrinter>) {
        sp.edit().putString(KEY_PRINTERS, JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    /**
     * One-time migration of the pre-registry data (legacy prefs keys) into
     * registry entries.
     */
    private fun migrateLegacy() {
        if (sp.getBoolean(KEY_MIGRATED, false)) return
        // The flag is set before copying, so migration runs at most once even when it returns
        // early below.
        sp.edit().putBoolean(KEY_MIGRATED, true).apply()

        val prefs = Prefs(app)
        val legacyDefault = prefs.defaultBluetoothAddress
        // host → printer address
        val mappings = prefs.printerMappings
        // gather every address that the legacy config knows about
        val macs = (listOfNotNull(legacyDefault) + mappings.values).distinct()
        // Nothing is imported if there are no legacy addresses or the registry already has
        // entries.
        if (macs.isEmpty() || read().isNotEmpty()) return

        val migrated = macs.map { mac ->
            SavedPrinter(
                id = UUID.randomUUID().toString(),
                name = "Bluetooth printer " + mac.takeLast(5),
                type = "bluetooth",
                address = mac,
                isDefault = mac == legacyDefault,
                printsFor = mappings.filterValues { it == mac }.keys.toList(),
            )
        }
        // Without a matching legacy default, the first migrated entry becomes default.
        write(if (migrated.none { it.isDefault }) listOf(migrated[0].copy(isDefault = true)) + migrated.drop(1) else migrated)
    }

    private val app = context.applicationContext

    companion object {
        private const val KEY_PRINTERS = "printers"
        private const val KEY_SEEN = "seen_names"
        private const val KEY_MIGRATED = "migrated_v3"
        /**
         * The lock lives in the companion, so every PrinterStore instance shares it.
         */
        private val LOCK = Any()
    }
}
