/*
 * Holds a saved printer's settings and last print result, and turns them into JSON and back.
 * toJson writes every field, and fromJson rebuilds a printer from that shape. fromJson returns
 * null when the id is empty or the type is unknown, so a caller can drop bad records.
 */
package `in`.qrkey.webclient.print

import org.json.JSONArray
import org.json.JSONObject

data class SavedPrinter(
    val id: String,
    val name: String,
    val type: String,
    val address: String,
    val port: Int = 9100,
    val paperMm: Int = 80,
    val isDefault: Boolean = false,
    val printsFor: List<String> = emptyList(),
    val lastOk: Boolean? = null,
    val lastMessage: String? = null,
    val lastAt: Long = 0
) {
    /**
     * A 58 mm roll gives 32 characters per line; any other width gives 48.
     */
    val chars: Int get() = if (paperMm == 58) 32 else 48

    /**
     * A network printer shows its address and port joined by a colon. A Bluetooth printer, or any
     * other type, shows the bare address.
     */
    val addressLabel: String get() = when (type) {
        TYPE_NETWORK -> "$address:$port"
        TYPE_USB -> "USB $address"
        else -> address
    }

    /**
     * Null status fields are written as JSONObject.NULL, so the keys are still present for
     * fromJson to read as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("address", address)
        .put("port", port)
        .put("paperMm", paperMm)
        .put("isDefault", isDefault)
        .put("printsFor", JSONArray(printsFor))
        .put("lastOk", lastOk ?: JSONObject.NULL)
        .put("lastMessage", lastMessage ?: JSONObject.NULL)
        .put("lastAt", lastAt)

    companion object {
        const val TYPE_BLUETOOTH = "bluetooth"
        const val TYPE_NETWORK = "network"
        const val TYPE_USB = "usb"

        fun fromJson(o: JSONObject): SavedPrinter? {
            val id = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
            // Only the three type constants are accepted; any other string rejects the whole
            // record.
            val type = o.optString("type").takeIf { it in setOf(TYPE_BLUETOOTH, TYPE_NETWORK, TYPE_USB) } ?: return null
            val printsForArr = o.optJSONArray("printsFor")
            return SavedPrinter(
                id = id,
                name = o.optString("name", "Printer"),
                type = type,
                address = o.optString("address"),
                port = o.optInt("port", 9100),
                // Any paper width other than 58 mm falls back to 80 mm
                paperMm = if (o.optInt("paperMm", 80) == 58) 58 else 80,
                isDefault = o.optBoolean("isDefault", false),
                printsFor = buildList {
                    // A missing printsFor array gives a count of zero, so the list is empty.
                    val n = printsForArr?.length() ?: 0
                    for (i in 0 until n) {
                        // Blank entries are dropped, so ["a", "", "b"] becomes [a, b].
                        printsForArr?.optString(i)?.takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                },
                lastOk = if (o.isNull("lastOk") || !o.has("lastOk")) null else o.optBoolean("lastOk"),
                lastMessage = if (o.isNull("lastMessage")) null else o.optString("lastMessage"),
                lastAt = o.optLong("lastAt", 0)
            )
        }
    }
}
