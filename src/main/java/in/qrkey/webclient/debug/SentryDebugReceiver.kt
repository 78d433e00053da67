package `in`.qrkey.webclient.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import `in`.qrkey.webclient.util.Telemetry

/**
 * Debug-only Sentry verification hook.
 *
 * Two actions:
 *  - [ACTION_TEST_EVENT]: sends a non-fatal test event (no throw), using the
 *    optional "message" extra as its text.
 *  - [ACTION_TEST_CRASH]: throws an uncaught exception on the next main-looper
 *    tick. Ignored unless [Telemetry.enabled].
 *
 * Trigger with e.g.:
 *
 *   adb shell am broadcast -a in.qrkey.webclient.debug.SENTRY_TEST_EVENT
 *   adb shell am broadcast -a in.qrkey.webclient.debug.SENTRY_TEST_CRASH
 */
class SentryDebugReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_TEST_EVENT -> {
                // A missing "message" extra falls back to a fixed text, so the event is never sent
                // with a null message.
                val msg = intent.getStringExtra("message") ?: "qrkey-android Sentry debug test"
                Telemetry.sendTestEvent(msg)
            }
            ACTION_TEST_CRASH -> {
                // With telemetry off the crash action does nothing, so this broadcast can't take
                // the app down in that state.
                if (!Telemetry.enabled) return
                // Throw from a fresh main-looper tick so the exception is uncaught.
                Handler(Looper.getMainLooper()).post {
                    // Thrown inside the posted Runnable rather than in onReceive, so the receiver
                    // returns normally before the exception fires.
                    throw IllegalStateException("qrkey-android Sentry test crash (debug build)")
                }
            }
        }
    }

    companion object {
        const val ACTION_TEST_EVENT = "in.qrkey.webclient.debug.SENTRY_TEST_EVENT"
        const val ACTION_TEST_CRASH = "in.qrkey.webclient.debug.SENTRY_TEST_CRASH"
    }
}
