package `in`.qrkey.webclient.print

import org.json.JSONArray
import org.json.JSONObject

/** Parsed `print` payload, normalized. */
class PrintJob(
    val printId: String?,
    val printerType: String,   // trimmed, lower-case ("" if missing)
    val host: String,          // network printers: IP target ("" if missing)
    val port: Int,             // network printers: TCP port (1-65535), default 9100
    val width: Int?,           // settings.width override
    val data: JSONArray,       // ESC/POS commands
    val refdata: JSONObject    // app-side options: showAlert, message
) {
    val showAlert: Boolean get() = refdata.optBoolean("showAlert", false)
    val alertMessage: String get() = refdata.optString("message", "")

    /** ESC/POS bytes for [data]. */
    fun encode(): ByteArray = EscPosEncoder.encode(data, width)

    companion object {
        /** `json` is the message `{printId, printerType, option, data, refdata}`. */
        fun parse(json: JSONObject): PrintJob {
            // A missing "option" object gives host "" and port 9100.
            val option = json.optJSONObject("option") ?: JSONObject()
            val settings = option.optJSONObject("settings")
            // A missing, JSON-null or blank printId becomes null. A numeric id is stringified, so
            // 42 becomes "42".
            val printId = json.opt("printId")?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }
            // A port outside 1..65535, such as 0 or 70000, falls back to 9100. A width that is not
            // positive becomes null, meaning no override.
            return PrintJob(
                printId = printId,
                printerType = json.optString("printerType", "").trim().lowercase(),
                host = option.optString("host", "").trim(),
                port = EscPosEncoder.num(option.opt("port"), 9100L).toInt().takeIf { it in 1..65535 } ?: 9100,
                width = settings?.opt("width")?.let { EscPosEncoder.num(it, -1L).toInt().takeIf { n -> n > 0 } },
                data = json.optJSONArray("data") ?: JSONArray(),
                refdata = json.optJSONObject("refdata") ?: JSONObject()
            )
        }
    }
}
