/*
 * Handles the notification button's broadcast by halting the ringing order alert, whatever the
 * intent carries.
 */
package `in`.qrkey.webclient.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Notification-button receiver: stops the ringing order alert.
 */
class AlertActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // stop() only posts to the main thread, so the sound and repeats actually end after
        // onReceive returns.
        AlertPlayer.stop()
    }

    companion object {
        const val ACTION_STOP = "in.qrkey.webclient.STOP_RINGING"
    }
}
