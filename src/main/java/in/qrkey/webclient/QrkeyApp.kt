/*
 * Initializes Telemetry, EventLog, notification channels and NetworkMonitor once per process, then
 * registers itself for activity lifecycle callbacks. The started-activity count in AppState rises
 * and falls with onActivityStarted and onActivityStopped. OrderBubble is told about foreground
 * changes only when the count goes from 0 to 1 or from 1 to 0. All other callbacks do nothing.
 */
package `in`.qrkey.webclient

import android.app.Activity
import android.app.Application
import android.os.Bundle

import `in`.qrkey.webclient.bubble.OrderBubble
import `in`.qrkey.webclient.notify.Notifier
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.NetworkMonitor
import `in`.qrkey.webclient.util.Telemetry

import kotlin.math.max

/**
 * Process entry point. Counts started activities so the order bubble is told
 * when the app enters or leaves the foreground.
 */
class QrkeyApp : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        Telemetry.init(this)
        EventLog.init(this)
        Notifier.createChannels(this)
        NetworkMonitor.start(this)
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Starting Settings before Main stops takes the count from 1 to 2, and Main's stop brings
        // it back to 1, so switching activities never toggles the bubble.
        AppState.startedActivities += 1
        if (AppState.startedActivities == 1) OrderBubble.onAppForeground(this, true)
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped so the count never goes below zero.
        AppState.startedActivities = max(0, AppState.startedActivities - 1)
        if (AppState.startedActivities == 0) OrderBubble.onAppForeground(this, false)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
