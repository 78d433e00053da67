/*
 * Keeps string values in their own private SharedPreferences file, separate from Prefs, and
 * removes a key when null is given.
 */
package `in`.qrkey.webclient.util

import android.content.Context

/** Private key-value store for connection secrets (the broker details). */
class SecureStore(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("qrkey_secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = sp.getString(key, null)

    /** A null value removes the key. */
    fun put(key: String, value: String?) {
        // apply makes the change visible to get at once and saves it to disk later.
        sp.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
