package `in`.qrkey.webclient.order

import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything known about an order.  Two populations:
 *   • unified  — built by [fromApi] from the order API response.
 *                [fallback] == false. Every display field is a nullable String that is
 *                only set when the API actually sent it.
 *   • fallback — built by [fromMqtt] from the bare MQTT frame.
 *                [fallback] == true. Carries just the App* headings.
 */
data class OrderInfo(
    val orderUniqueId: String,
    val receivedAt: Long,
    val fallback: Boolean,

    // ── unified order data (api order) ──
    val number: String? = null,
    val section: String? = null,
    val sectionClass: String? = null,    // lower-cased
    val source: String? = null,
    val sourceImage: String? = null,
    val paid: Boolean? = null,           // true=Paid, false=Unpaid
    val timeLabel: String? = null,
    val table: String? = null,
    val itemCount: Int? = null,
    val note: String? = null,
    val discount: String? = null,
    val charges: String? = null,
    val total: String? = null,
    val posUrl: String? = null,
    val customerName: String? = null,
    val phone: String? = null,
    val phoneDial: String? = null,
    val address: String? = null,
    val items: List<OrderItem> = emptyList(),

    // ── fallback headings (only populated when fallback == true) ──
    val heading: String? = null,
    val subheading: String? = null,
    val url: String? = null
) {
    /** Just the order label (e.g. "New order #ORD1234"), or for a fallback order the first
     *  line of the heading. */
    val title: String get() = if (!fallback) {
            // A leading "#" is stripped before one is added, so "42" and "#42" both give "New
            // order #42". A null number gives just "New order".
            listOfNotNull("New order", number?.let { "#" + it.removePrefix("#") }).joinToString(" ")
        } else {
            // use the app-sent heading, or a generic label.
            heading?.takeIf { it.isNotBlank() }?.lineSequence()?.first()?.trim() ?: "New order"
        }

    companion object {
        /** A field as a trimmed, non-empty string, or null.  Numbers/booleans are
         *  stringified; objects/arrays are ignored (caller handles those directly). */
        internal fun str(o: JSONObject?, key: String): String? {
            // Absent keys and JSON null both give null, as do trimmed empty strings below.
            if (o == null || !o.has(key) || o.isNull(key)) return null
            val v = o.opt(key)
            val s = when (v) {
                is String -> v.trim()
                is Number -> { val d = v.toDouble()
                               // Whole numbers print without ".0", so 42.0 gives "42" and 2.5
                               // stays "2.5". Below 1e15 a double holds every integer exactly, so
                               // toLong() loses nothing.
                               if (d % 1.0 == 0.0 && kotlin.math.abs(d) < 1e15) d.toLong().toString()
                               else v.toString() }
                is Boolean -> v.toString()   // tri-state handled by bool()
                else -> null
            }
            return s?.takeIf { it.isNotEmpty() }
        }

        /** Tri-state paid flag: true/false if the API said so, null if absent or unknown.
         *  Accepts booleans, numbers (non-zero = true) and strings ("paid"/"unpaid",
         *  "due", "yes"/"no", "true"/"false", "0", "1", any case). */
        private fun bool(o: JSONObject?, key: String): Boolean? {
            if (o == null || !o.has(key) || o.isNull(key)) return null
            // Numbers are truncated by toInt() first, so 0.5 counts as false and 2 as true.
            return when (val v = o.opt(key)) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                is String -> when (v.trim().lowercase()) {
                    "1", "true", "yes", "paid" -> true
                    "0", "false", "no", "unpaid", "due" -> false
                    else -> null
                }
                else -> null
            }
        }

        /** Build from the API response.  Returns null if the JSON isn't a usable order. */
        fun fromApi(json: JSONObject, orderUniqueId: String, receivedAt: Long): OrderInfo? {
            // Only a JSON boolean false rejects the response; a string "false" or an absent flag
            // falls through to the order check.
            if (json.has("success") && json.opt("success") == false) return null
            val order = json.optJSONObject("order") ?: return null
            val customer = json.optJSONObject("customer")
            val itemsArr = json.optJSONArray("items") ?: JSONArray()

            val items = (0 until itemsArr.length()).mapNotNull { i ->
                val it = itemsArr.optJSONObject(i) ?: return@mapNotNull null
                // Non-object entries and items without a usable name are skipped, not rejected.
                val name = str(it, "name") ?: return@mapNotNull null
                // options can be a string or a JSON array of strings.
                val options = when (val v = it.opt("options")) {
                    is JSONArray -> (0 until v.length())
                        .mapNotNull { j -> v.opt(j)?.toString()?.takeIf { s -> s.isNotBlank() && s != "null" } }
                        .joinToString(", ").takeIf { s -> s.isNotEmpty() }
                    else -> str(it, "options")
                }
                // Food kind: normalise to veg | nonveg | egg; anything else (incl. absent) → null.
                val diet = str(it, "diet")
                    ?.lowercase()
                    ?.takeIf { d -> d in setOf("veg", "nonveg", "egg") }
                // A missing qty is shown as "1"; price, note and diet stay null when absent.
                OrderItem(name, str(it, "qty") ?: "1", str(it, "price"), options, str(it, "note"), diet)
            }

            return OrderInfo(
                orderUniqueId = orderUniqueId,
                receivedAt = receivedAt,
                fallback = false,
                number = str(order, "number"),
                section = str(order, "section"),
                // normalise sectionClass to lower case regardless of how the API cases it.
                sectionClass = str(order, "sectionClass")?.lowercase(),
                source = str(order, "source"),
                sourceImage = str(order, "sourceImage"),
                paid = bool(order, "paid"),
                timeLabel = str(order, "timeLabel"),
                table = str(order, "table"),
                // itemCount is read as a string; parse to int.
                itemCount = str(order, "itemCount")?.toIntOrNull(),
                note = str(order, "note"),
                discount = str(order, "discount"),
                charges = str(order, "charges"),
                total = str(order, "total"),
                posUrl = str(order, "posUrl"),
                customerName = str(customer, "name"),
                phone = str(customer, "phone"),
                phoneDial = str(customer, "phoneDial") ?: str(customer, "phone"),
                address = str(customer, "address"),
                items = items
            )
        }

        /** Minimal fallback payload built straight from the MQTT frame. */
        fun fromMqtt(payload: JSONObject, receivedAt: Long): OrderInfo {
            // Prefers orderUniqueId, then orderDetailsId, then a synthetic id, so every fallback
            // order has an id; receivedAt 1234 gives "order-1234".
            val uid = str(payload, "orderUniqueId") ?: (str(payload, "orderDetailsId") ?: ("order-" + receivedAt))
            val number = str(payload, "orderDetailsId")
            return OrderInfo(
                orderUniqueId = uid,
                receivedAt = receivedAt,
                fallback = true,
                // fill the shared fields where the MQTT frame carries them
                number = number?.let { "ORD" + it },
                section = str(payload, "section"),
                source = str(payload, "orderSource"),
                // headings
                heading = str(payload, "appheading") ?: str(payload, "heading"),
                subheading = str(payload, "appsubheading") ?: str(payload, "subheading"),
                url = str(payload, "url")
            )
        }
    }
}
