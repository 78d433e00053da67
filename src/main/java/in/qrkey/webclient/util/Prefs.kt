/*
 * Wraps one private SharedPreferences file in typed properties. Each var is delegated to an object
 * made by pref, which reads its key on every get and writes it on every set, so nothing is cached
 * in a Prefs instance. The two read-only values are only parsed from older keys.
 */
package `in`.qrkey.webclient.util

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONObject

/** The app's settings, kept in SharedPreferences. Each property reads and writes its own key. */
class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("qrkey_prefs", Context.MODE_PRIVATE)

    var wantOrders by bool("want_orders", false)
    var mqttAuthFailed by bool("mqtt_auth_failed", false)
    var mqttCleanSessionFallback by bool("mqtt_clean_session_fallback", false)
    var lastMessageAt by long("last_message_at")
    var lastOrderAt by long("last_order_at")
    var lastAutoReloadAt by long("last_auto_reload_at")

    var bubbleEnabled by bool("bubble_enabled", false)
    var ringOnSilent by bool("ring_on_silent", false)
    var repeatRing by bool("repeat_ring", false)
    var repeatEverySec by int("repeat_every_sec", 10)
    var repeatMaxMin by int("repeat_max_min", 5)
    var vibrate by bool("vibrate", true)
    var alertSound by string("alert_sound", "indian_bell")
    var printingPaused by bool("printing_paused", false)

    var keepScreenOn by bool("keep_screen_on", false)
    var orientation by string("orientation", "auto")
    var textZoom by int("text_zoom", 100)
    var serverMode by string("server_mode", "beta")
    var customUrl by string("custom_url", "")

    var oemStepsSeen by bool("oem_steps_seen", false)
    var fcmRegisteredKey by nullableString("fcm_registered_key")
    var welcomeDone by bool("welcome_done", false)
    var updateAvailable by nullableString("update_available")
    var updateCheckedAt by long("update_checked_at")

    /** Legacy single-printer setting, imported once by PrinterStore. */
    val defaultBluetoothAddress: String? get() = sp.getString("default_bluetooth_address", null)

    /** Legacy host → printer address mapping (a JSON object), imported once by PrinterStore. */
    val printerMappings: Map<String, String>
        get() {
            // A missing key becomes "{}" and unparsable JSON becomes an empty object, so a bad
            // stored value gives an empty map instead of an exception.
            val o = runCatching { JSONObject(sp.getString("printer_mappings", null) ?: "{}") }.getOrElse { JSONObject() }
            // Empty values are dropped. For example, {"host1":"addr1","host2":""} yields only
            // host1 → addr1.
            return o.keys().asSequence().associateWith { o.optString(it) }.filterValues { it.isNotEmpty() }
        }

    /**
     * The key is captured by the delegate and the property's name is never used, so renaming a
     * property keeps its stored key.
     */
    private fun <T> pref(read: (String) -> T, write: SharedPreferences.Editor.(String, T) -> Unit, key: String) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = read(key)
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following get already sees the new value.
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = sp.edit().apply { write(key, value) }.apply()
        }

    private fun bool(key: String, def: Boolean) = pref({ sp.getBoolean(it, def) }, { k, v -> putBoolean(k, v) }, key)
    private fun int(key: String, def: Int) = pref({ sp.getInt(it, def) }, { k, v -> putInt(k, v) }, key)
    /**
     * Long settings read as 0 when the key is absent.
     */
    private fun long(key: String) = pref({ sp.getLong(it, 0L) }, { k, v -> putLong(k, v) }, key)
    /**
     * The elvis keeps the type non-null even if getString returns null.
     */
    private fun string(key: String, def: String) = pref({ sp.getString(it, def) ?: def }, { k, v -> putString(k, v) }, key)
    /**
     * Writing null through putString removes the key, so a later read gives null again.
     */
    private fun nullableString(key: String) = pref<String?>({ sp.getString(it, null) }, { k, v -> putString(k, v) }, key)
}
