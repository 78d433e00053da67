package `in`.qrkey.webclient.util

import android.content.Context
import `in`.qrkey.webclient.BuildConfig
import `in`.qrkey.webclient.bubble.OrderBubble
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User

/**
 * Crash/event telemetry via Sentry.
 *
 * Nothing is initialized or sent unless [DSN] below is a non-blank value.
 */
object Telemetry {
    const val KIND_BRIDGE_PARSE_FAILED = "bridge-parse-failed"
    const val KIND_COMPANION_STATUS_FAILED = "companion-status-failed"
    const val KIND_MQTT_DOWN_10MIN = "mqtt-down-10min"
    const val KIND_MQTT_LOGIN_REFUSED = "mqtt-login-refused"
    const val KIND_PRINT_FAILED = "print-failed"

    /** The project DSN. Blank disables telemetry (no-op everywhere). */
    private const val DSN =
        "https://00000000000000000000000000000000@telemetry.example/0"

    @Volatile var enabled = false
        private set

    /** Call once from Application.onCreate. No-op unless a DSN is baked in. */
    fun init(context: Context) {
        val dsn = DSN.trim()
        if (dsn.isEmpty()) return
        SentryAndroid.init(context) { options ->
            options.dsn = dsn
            options.release = "${BuildConfig.APPLICATION_ID}@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"
            options.environment = BuildConfig.SENTRY_ENVIRONMENT
            options.isSendDefaultPii = false
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
            options.beforeSend = io.sentry.SentryOptions.BeforeSendCallback { e, _ -> scrubEvent(e) }
            // Breadcrumbs can carry URLs, so scrub query strings (auth keys, tokens) out of them too.
            options.beforeBreadcrumb = io.sentry.SentryOptions.BeforeBreadcrumbCallback { b, _ -> scrubBreadcrumb(b) }
        }
        // Set only after SentryAndroid.init; every other entry point checks this first, so nothing
        // reaches Sentry before init.
        enabled = true
        // Stable, non-PII machine id as the user so crashes group by device.
        Sentry.configureScope { s -> s.user = User().also { it.id = MachineId.get(context) } }
        // Must come after enabled = true, since refreshTags returns early while it is false.
        refreshTags(context)
    }

    /** Re-stamp the POS mode, bubble and OEM context tags. */
    fun refreshTags(context: Context) {
        if (!enabled) return
        val p = Prefs(context)
        Sentry.configureScope { s ->
            s.setTag("pos", p.serverMode)
            s.setTag("bubble", if (OrderBubble.usable(context)) "on" else "off")
            s.setTag("oem", Oem.detect()?.brand ?: "none")
        }
    }

    /** A trail note that is attached to any event captured later. */
    fun breadcrumb(category: String, message: String) {
        if (!enabled) return
        Sentry.addBreadcrumb(Breadcrumb().apply { this.category = category; this.message = message; level = SentryLevel.INFO })
    }

    /** Report a *condition* (not a crash) — PARTIAL states like "orders coming but not
     *  reaching the phone". Scrubbed + rate-limited per kind so polling loops never flood. */
    fun warn(kind: String, message: String, tags: Map<String, String> = emptyMap()) {
        // Checked after enabled, so calls made while disabled don't use up the kind's rate window.
        if (!enabled || !limiter.allow(kind, System.currentTimeMillis())) return
        // withScope keeps kind and the extra tags on this one event only.
        Sentry.withScope { s ->
            s.setTag("kind", kind)
            tags.forEach { (k, v) -> s.setTag(k, v) }
            Sentry.captureMessage(TelemetryRules.scrub(message) ?: kind, SentryLevel.WARNING)
        }
    }

    /** Fire a diagnostic event synchronously so a tester sees proof the build works. */
    fun sendTestEvent(message: String) {
        if (!enabled) return
        Sentry.captureMessage(message, SentryLevel.INFO)
        // Blocks the caller for up to 5 s so the event can go out before the method returns.
        Sentry.flush(5_000)
    }

    /**
     * Counts live in memory only, so each process start allows one more event per kind.
     */
    private val limiter = TelemetryRules.RateLimiter()

    private fun scrubEvent(e: SentryEvent): SentryEvent {
        e.message?.let { it.message = TelemetryRules.scrub(it.message); it.formatted = TelemetryRules.scrub(it.formatted) }
        e.exceptions?.forEach { it.value = TelemetryRules.scrub(it.value) }
        e.breadcrumbs?.forEach { scrubBreadcrumb(it) }
        // Query string, cookies and headers are dropped outright rather than scrubbed.
        e.request?.let { it.url = TelemetryRules.stripUrl(it.url); it.queryString = null; it.cookies = null; it.headers = null }
        // tags can carry anything set by older call paths — scrub the values too
        e.tags?.keys?.toList()?.forEach { k -> e.setTag(k, TelemetryRules.scrub(e.getTag(k)) ?: "") }
        return e
    }

    private fun scrubBreadcrumb(b: Breadcrumb): Breadcrumb {
        b.message = TelemetryRules.scrub(b.message)
        // Copied key list for the same reason; only String values are touched, and url/to/from
        // lose their whole query and fragment.
        b.data.keys.toList().forEach { k ->
            (b.data[k] as? String)?.let { b.setData(k, if (k.equals("url", true) || k.equals("to", true) || k.equals("from", true)) (TelemetryRules.stripUrl(it) ?: "") else (TelemetryRules.scrub(it) ?: "")) }
        }
        return b
    }
}
