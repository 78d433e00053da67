package `in`.qrkey.webclient.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.Prefs

/**
 * Order alerts.
 *
 * Plays the user's chosen sound, optionally repeating until "Stop ringing" is
 * tapped, optionally bypassing silent mode, plus a vibration pattern, capped by
 * a maximum ringing duration so it can never nag forever.
 */
object AlertPlayer {

    data class Sound(val res: String, val label: String)

    val SOUNDS = listOf(
        Sound("indian_bell", "Indian bell"),
        Sound("front_desk_bells", "Front desk bells"),
        Sound("class_bell", "Class bell"),
        Sound("church_chime", "Church chime"),
        Sound("railroad_crossing_bell", "Railroad crossing bell")
    )

    private var player: MediaPlayer? = null
    private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Epoch ms after which repeat() stops ringing; set on each new order.
     */
    private var stopAt = 0L
    /** True while an order alert is ringing; only changed on the main thread. */
    @Volatile
    var ringing = false
        private set

    /** Play the selected order sound now, and (if repeat is on) keep ringing
     *  every repeat-every seconds until Stop ringing or the max duration is
     *  reached. Marshalled to the main thread — safe from any caller. */
    fun ringForOrder(context: Context) = main.post {
        val c = context.applicationContext
        app = c
        val p = Prefs(c)
        ringing = true
        // Wall-clock deadline in ms; repeatMaxMin 5 gives now + 300,000. Each new order restarts
        // the window.
        stopAt = System.currentTimeMillis() + p.repeatMaxMin * 60_000L
        playOnce(c, p.alertSound, p.ringOnSilent)
        vibrate(c)
        // Drop any pending repeat first, so a second order doesn't run two repeat loops side by
        // side.
        main.removeCallbacks(repeatTask)
        if (p.repeatRing) {
            main.postDelayed(repeatTask, p.repeatEverySec * 1000L)
        }
    }

    private val repeatTask: Runnable = Runnable { repeat() }

    private fun repeat() {
        // Nothing has rung yet, so there is no context to read prefs from.
        val c = app ?: return
        // Checked on each tick, so ringing can run past stopAt by up to one repeat interval.
        if (!ringing || System.currentTimeMillis() > stopAt) {
            stop()
            return
        }
        val p = Prefs(c)
        playOnce(c, p.alertSound, p.ringOnSilent)
        vibrate(c)
        main.postDelayed(repeatTask, p.repeatEverySec * 1000L)
    }

    /** Preview a sound in Settings; returns true if the playback was queued. */
    fun preview(context: Context, sound: String, alarmStream: Boolean) = main.post {
        playOnce(context.applicationContext, sound, alarmStream)
    }

    /** Stop ringing immediately (Stop ringing button / notification action).
     *  Marshalled to the main thread. */
    fun stop() = main.post {
        ringing = false
        main.removeCallbacks(repeatTask)
        // MediaPlayer.stop() throws if the player never reached a prepared or started state;
        // release still runs.
        try { player?.stop() } catch (_: Exception) {}
        player?.release()
        player = null
    }

    private fun playOnce(c: Context, sound: String, alarmStream: Boolean) {
        try {
            // Release the previous sound first, so an overlapping repeat replaces it instead of
            // stacking players.
            player?.release()
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        // ALARM plays even in silent mode; NOTIFICATION_EVENT respects it.
                        .setUsage(if (alarmStream) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(c, soundUri(c, sound))
                // Only clear the field if it still points at this player, because a newer playOnce
                // may already have replaced it.
                setOnCompletionListener { it.release(); if (player === it) player = null }
                prepare()
                start()
            }
        } catch (e: Exception) {
            // A failed sound must never break the alert path; just log it.
            EventLog.app("Order sound failed: ${e.javaClass.simpleName}")
        }
    }

    private fun vibrate(c: Context) {
        if (!Prefs(c).vibrate) return
        try {
            @Suppress("DEPRECATION")
            val v: Vibrator? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (c.getSystemService(VibratorManager::class.java))?.defaultVibrator
                } else {
                    c.getSystemService(Vibrator::class.java)
                }
            // on 500 / off 250 / on 500 / off 250 / on 700, played once.
            val pattern = longArrayOf(0, 500, 250, 500, 250, 700)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v?.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION") v?.vibrate(pattern, -1)
            }
        } catch (_: Exception) {
            // No vibrator / permission — ringing must still proceed.
        }
    }

    /** Raw resource URI for the sound, falling back to the default bell. */
    fun soundUri(context: Context, res: String): Uri {
        var id = context.resources.getIdentifier(res, "raw", context.packageName)
        // getIdentifier returns 0 for an unknown name, so fall back to the default bell.
        if (id == 0) id = context.resources.getIdentifier("indian_bell", "raw", context.packageName)
        return Uri.parse("android.resource://${context.packageName}/$id")
    }

}
