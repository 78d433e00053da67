package `in`.qrkey.webclient.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Resolves the FCM device token. Null when Firebase cannot be initialised or the
 * token request fails.
 */
object FcmTokens {
    private const val TAG = "QrkeyFcm"

    /** Delivers the token (or null) to [callback] on the main thread. */
    fun get(callback: (String?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    val token = if (task.isSuccessful) task.result else null
                    if (!task.isSuccessful) {
                        // Only the exception class name is logged, not its message.
                        Log.w(TAG, "FCM token unavailable: ${task.exception?.javaClass?.simpleName}")
                    }
                    // Posting delivers the result on the main thread and never calls it
                    // synchronously from inside get.
                    main.post { callback(token) }
                }
        } catch (_: Exception) {
            Log.w(TAG, "Firebase not configured")
            main.post { callback(null) }
        }
    }

    /**
     * The `registrationKey` for an FCM token: SHA-256 hex of "<token>|<user>"
     * (MachineId.sha256Hex).
     */
    fun registrationKey(token: String, user: String): String =
        MachineId.sha256Hex("$token|$user")
}
