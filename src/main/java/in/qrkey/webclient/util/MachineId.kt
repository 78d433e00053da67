/*
 * Gives each install one id. The first call hashes a random UUID with SHA-256, keeps the first 32
 * hex characters and saves them; later calls read the saved value.
 */
package `in`.qrkey.webclient.util

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

/** A stable id for this device: made once and kept in the app's preferences. */
object MachineId {
    /**
     * The lock on the object keeps two concurrent first calls from each making and saving a
     * different id.
     */
    fun get(context: Context): String = synchronized(this) {
        val sp = context.applicationContext.getSharedPreferences("qrkey_device", Context.MODE_PRIVATE)
        sp.getString("machine_id", null) ?: sha256Hex(UUID.randomUUID().toString()).take(32).also {
            // commit writes synchronously, so the id is stored before it is returned.
            sp.edit().putString("machine_id", it).commit()
        }
    }

    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
