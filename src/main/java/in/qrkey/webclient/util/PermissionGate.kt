package `in`.qrkey.webclient.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.ContextThemeWrapper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.qrkey.webclient.R

/**
 * Permission-disclosure gate.
 *
 * The FIRST time a set of permissions is needed, an in-app dialog explains
 * why it's needed BEFORE the OS runtime prompt.
 *
 * Usage:
 * ```
 * gate.request(PermissionGate.BLUETOOTH, PermissionGate.BLUETOOTH_REASON) { granted -> ... }
 * ```
 *
 * Contract:
 *  - The first call for a given permission set shows the disclosure dialog.
 *  - Tapping Continue runs the OS runtime prompt.
 *  - Tapping "Not now" is silent: no OS prompt, just the deny callback.
 *  - A subsequent call whose permissions are already granted is a no-op
 *    success (the dialog does not re-show). A declined set may be asked again
 *    on a later attempt, going straight to the OS prompt.
 */
class PermissionGate(private val activity: ComponentActivity) {

    // Pending request queue — the launcher prompts one set at a time.
    private val queue = ArrayDeque<Pair<Array<String>, (Boolean) -> Unit>>()
    /**
     * True from launch until its result arrives. While it is true, the head of the queue is the
     * request in flight.
     */
    private var asking = false
    // Permission sets we've already shown the disclosure for.
    private val explained = mutableSetOf<String>()

    /**
     * registerForActivityResult must run before the activity reaches STARTED, so this gate has to
     * be built during activity setup.
     */
    private val launcher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            // A gate rebuilt since the launch (as after a rotation) has no request in flight.
            val cb = queue.removeFirstOrNull()?.second
            asking = false
            // An empty result means the request was interrupted, so nothing was granted.
            cb?.invoke(result.isNotEmpty() && result.values.all { it })
            // Prompts the next queued set, if there is one.
            next()
        }

    /**
     * @param permissions runtime permissions; already-granted ones are skipped
     * @param reason user-facing explanation shown in the disclosure dialog
     * @param onResult true if all were granted
     */
    fun request(permissions: Array<String>, reason: String, onResult: (Boolean) -> Unit) {
        // Empty permission arrays from older API levels, or sets already granted, succeed here
        // without a dialog or prompt.
        val pending = permissions.filter { !granted(activity, it) }.toTypedArray()
        if (pending.isEmpty()) { onResult(true); return }

        // The key is built from the still-missing permissions only, and sorted so input order does
        // not matter. With BLUETOOTH_CONNECT already granted, BLUETOOTH gives the key
        // "android.permission.BLUETOOTH_SCAN", which is a new key, so the dialog shows again.
        val key = pending.sorted().joinToString()
        if (key in explained) {
            // Already disclosed — go straight to the OS prompt.
            enqueue(pending, onResult)
            return
        }
        // The set is marked before the user answers, so after "Not now" the next request for the
        // same pending set skips the dialog and goes straight to the OS prompt.
        explained += key

        MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AppTheme_Native))
            .setTitle("Permission needed")
            .setMessage(reason)
            .setPositiveButton("Continue") { _, _ -> enqueue(pending, onResult) }
            .setNegativeButton("Not now") { _, _ -> onResult(false) }
            .setOnCancelListener { onResult(false) }
            .show()
    }

    private fun enqueue(perms: Array<String>, cb: (Boolean) -> Unit) {
        queue.addLast(perms to cb)
        next()
    }

    private fun next() {
        if (asking || queue.isEmpty()) return
        asking = true
        try {
            // The head stays queued until the result callback removes it.
            launcher.launch(queue.first().first)
        } catch (e: Exception) {
            // launch failed → report as denied
            val (_, cb) = queue.removeFirst()
            asking = false
            cb(false)
        }
    }

    companion object {
        // ── reason strings shown in the disclosure dialog ──
        const val BLUETOOTH_REASON =
            "QRkey uses Bluetooth to find your paired receipt printers and print bills and KOTs on them."
        const val NOTIFICATIONS_REASON =
            "QRkey shows a notification and rings when a new order arrives, even when the screen is off."
        const val LOCAL_NETWORK_REASON =
            "QRkey connects to receipt printers on your Wi-Fi (port 9100) to print bills and KOTs."

        // ── permission sets ──
        val BLUETOOTH: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                /**
                 * Below API S these Bluetooth permissions are not requested at runtime, so the set
                 * is empty and request() succeeds immediately.
                 */
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            else emptyArray()
        val NOTIFICATIONS: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            else emptyArray()
        // Local network access permission, API 37+.
        val LOCAL_NETWORK: Array<String> =
            if (Build.VERSION.SDK_INT >= 37)
                /**
                 * The permission is given as a raw string rather than a Manifest constant.
                 */
                arrayOf("android.permission.ACCESS_LOCAL_NETWORK")
            else emptyArray()

        fun granted(context: android.content.Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        fun hasBluetooth(context: android.content.Context) =
            BLUETOOTH.all { granted(context, it) }
        /**
         * The same cutoff as BLUETOOTH.
         */
        fun hasBluetoothConnect(context: android.content.Context) =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(context, Manifest.permission.BLUETOOTH_CONNECT)
        fun hasBluetoothScan(context: android.content.Context) =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(context, Manifest.permission.BLUETOOTH_SCAN)
        fun hasNotifications(context: android.content.Context) =
            NOTIFICATIONS.all { granted(context, it) }
        fun hasLocalNetwork(context: android.content.Context) =
            LOCAL_NETWORK.all { granted(context, it) }
    }
}
