package `in`.qrkey.webclient.bridge

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import `in`.qrkey.webclient.BuildConfig
import `in`.qrkey.webclient.MainActivity
import `in`.qrkey.webclient.companion.Companion as QrkeyCompanion
import `in`.qrkey.webclient.mqtt.MqttDetails
import `in`.qrkey.webclient.mqtt.MqttManager
import `in`.qrkey.webclient.mqtt.OrderConnectionService
import `in`.qrkey.webclient.print.NetworkScanner
import `in`.qrkey.webclient.print.PrintManager
import `in`.qrkey.webclient.print.PrintTarget
import `in`.qrkey.webclient.print.PrinterDirectory
import `in`.qrkey.webclient.ui.StatusActivity
import `in`.qrkey.webclient.ui.WelcomeActivity
import `in`.qrkey.webclient.util.FcmTokens
import `in`.qrkey.webclient.util.Links
import `in`.qrkey.webclient.util.MachineId
import `in`.qrkey.webclient.util.PermissionGate
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.ServerConfig
import `in`.qrkey.webclient.util.Telemetry

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Native side of the page's bridge, backed by a WebMessageListener on the script-only host object
 * [HOST_OBJECT].
 *
 * - Only main-frame messages from a bridge origin are handled; the source origin is re-checked on
 *   every message (ServerConfig.isBridgeOrigin).
 * - The reply proxy is re-bound on every inbound message, and native -> page events ride that
 *   same proxy.
 */
class NativeBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) : WebViewCompat.WebMessageListener {

    companion object {
        const val HOST_OBJECT = "__qrkeyNativeHost"
        private const val TAG = "QrkeyBridge"
    }

    /**
     * Last reply proxy from an accepted message. It is null before the first message and after
     * detach, and emit drops events while it is null.
     */
    private var proxy: JavaScriptReplyProxy? = null
    /**
     * One background thread, so printer listing and network scans run off the main thread one at a
     * time, in order. Results go back through PageEvents.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Returns false when the WebView is too old to support the document-start script.
     */
    fun install(): Boolean {
        // Both features are needed: the listener receives page messages, and the document-start
        // script injects the shim before page scripts run.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            Log.w(TAG, "WebView too old for the native bridge")
            return false
        }
        val shim = activity.assets.open("qrkey/bridge.js").bufferedReader().use { it.readText() }
            .replace("__QRKEY_VERSION__", BuildConfig.VERSION_NAME)
        // The same rules gate the listener and the shim, so the shim only exists where its
        // messages are accepted.
        val rules = ServerConfig.bridgeOriginRules(activity)
        WebViewCompat.addWebMessageListener(webView, HOST_OBJECT, rules, this)
        WebViewCompat.addDocumentStartJavaScript(webView, shim, rules)
        if (BuildConfig.DEBUG) Log.d(TAG, "bridge installed for $rules")
        return true
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        // Only main-frame messages from an allowed bridge origin are handled.
        if (!isMainFrame || !ServerConfig.isBridgeOrigin(sourceOrigin)) return
        // Re-bound before parsing, so even an unparsable message moves native -> page events to
        // this sender's proxy.
        proxy = replyProxy
        val msg = try {
            // A message without string data ends the whole callback silently.
            JSONObject(message.data ?: return)
        } catch (e: Exception) {
            Telemetry.warn(Telemetry.KIND_BRIDGE_PARSE_FAILED, "Bridge message from the POS could not be parsed (${e.javaClass.simpleName})")
            return
        }
        // A missing `k` reads as "", and unknown kinds are ignored.
        when (msg.optString("k")) {
            // `hello` is only logged.
            "hello" -> if (BuildConfig.DEBUG) Log.d(TAG, "bridge ready on $sourceOrigin")
            "send" -> handle(msg.optString("channel"), msg.opt("arg"))
            "loaded" -> emit("deviceOnline", MachineId.get(activity))
            // Companion requests are answered over the reply proxy under their `rid`,
            // not over the channel bus.
            "status" -> companionReply(replyProxy, msg.optString("rid"), failureKind = Telemetry.KIND_COMPANION_STATUS_FAILED) { QrkeyCompanion.status(activity) }
            "activate" -> companionReply(replyProxy, msg.optString("rid")) { QrkeyCompanion.activate(activity, msg.optString("feature")); JSONObject.NULL }
            "open-setup" -> WelcomeActivity.open(activity)
            "open-status" -> activity.startActivity(Intent(activity, StatusActivity::class.java))
            "open-printers" -> activity.openPrinters()
            "open-settings" -> activity.openSettings()
            "open-external" -> Links.openExternal(activity, msg.optString("url"))
            "fcm-check" -> fcmCheck(msg.optString("user"))
            "fcm-registered" -> fcmRegistered(msg.optString("user"), msg.optString("token"))
        }
    }

    /** Push a native -> page event on the shared reply proxy. */
    fun emit(channel: String, arg: Any?) {
        val p = proxy ?: return
        val payload = JSONObject()
            .put("k", "event")
            .put("channel", channel)
            .put("arg", arg ?: JSONObject.NULL)
        try {
            p.postMessage(payload.toString())
        } catch (e: Exception) {
            Log.w(TAG, "emit $channel failed: ${e.javaClass.simpleName}")
        }
    }

    /** Replies in the page's `{ success, data|error }` shape. */
    private fun ok(data: Any?) = JSONObject().put("success", true).put("data", data)
    private fun err(error: String) = JSONObject().put("success", false).put("error", error)

    private fun handle(channel: String, arg: Any?) {
        when (channel) {
            // ----- device identity ------------------------------------------
            "machineuid" -> emit("machineuid-reply", MachineId.get(activity))

            // ----- devtools -------------------------------------------------
            "open-devtools" -> emit("open-devtools-reply", ok(true))

            // ----- printers / printing --------------------------------------
            "getPrinterList" -> activity.permissions.request(
                PermissionGate.BLUETOOTH,
                PermissionGate.BLUETOOTH_REASON,
            ) {
                // The permission callback runs the listing on the worker. PageEvents hops back to
                // the main thread to reach the proxy.
                worker.execute {
                    val list = PrinterDirectory.posList(activity)
                    PageEvents.emit("getPrinterListResponse", list)
                }
            }

            "getNetworkPrinter" -> withLocalNetwork {
                worker.execute {
                    val found = NetworkScanner.scan(activity)
                    val arr = JSONArray()
                    // Port 9100 is fixed, and every scanned IP is reported as open.
                    for (ip in found) arr.put(JSONObject().put("ip", ip).put("port", 9100).put("status", "open"))
                    PageEvents.emit("getNetworkPrinterResponse", arr)
                }
            }

            "printPrinterInfoNetwork" -> withLocalNetwork {
                worker.execute {
                    // The last scan's results are reused; a rescan happens only when it found
                    // nothing.
                    val ips = NetworkScanner.lastFound.ifEmpty { NetworkScanner.scan(activity) }
                    if (ips.isEmpty()) {
                        // The same reply goes on both channels, so a listener on either one sees
                        // the outcome.
                        val reply = err("No network printers found on this Wi-Fi")
                        PageEvents.emit("printPrinterInfoNetworkReply", reply)
                        PageEvents.emit("printContentResponse", reply)
                    } else ips.forEach { ip ->
                        PrintManager.testPrint(
                            activity, PrintTarget.Network(ip, 9100),
                            listOf("Printer IP : $ip", "Printer PORT : 9100", "Printer Name : "), null,
                        ) { success, msg ->
                            val reply = if (success) ok("Success") else err(msg)
                            // One reply per IP, so the page can get several replies for one
                            // request.
                            PageEvents.emit("printPrinterInfoNetworkReply", reply)
                            PageEvents.emit("printContentResponse", reply)
                        }
                    }
                }
            }

            "printContent" -> {
                val data = arg as? JSONObject
                // This `return` leaves handle, so nothing is submitted.
                if (data == null) { emit("printContentResponse", err("Bad print job")); return }
                val submit: () -> Unit = { PrintManager.submit(activity, data, { success, msg ->
                    PageEvents.emit("printContentResponse", if (success) ok(msg) else err(msg))
                }) }
                // Lowercased match. An empty type counts as network, and unknown types are
                // submitted with no permission request.
                when (data.optString("printerType").lowercase()) {
                    "network", "" -> withLocalNetwork(submit)
                    "direct", "default" -> activity.permissions.request(
                        PermissionGate.BLUETOOTH,
                        PermissionGate.BLUETOOTH_REASON,
                    ) { submit() }
                    else -> submit()
                }
            }

            // ----- app lifecycle ---------------------------------------------
            "update-system" -> emit("update-system-reply", ok(true))
            "close-window" -> { emit("close-window-reply", ok(true)); activity.moveTaskToBack(true) }

            // ----- MQTT -------------------------------------------------------
            "connect-mqtt" -> connectMqtt(arg as? JSONObject)
            "subscribeMqtt", "mqtt-subscribe" -> {
                // A non-object arg or a missing topic both come out as "".
                val topic = (arg as? JSONObject)?.optString("topic").orEmpty()
                if (topic.isEmpty()) { emit("mqtt-subscribe-reply", err("topic missing")); return }
                // Also persist the topic with the saved connection details.
                MqttManager.loadDetailsJson(activity)?.let { MqttManager.saveDetails(activity, MqttDetails.withExtraTopic(it, topic)) }
                MqttManager.subscribe(topic) { done ->
                    emit("mqtt-subscribe-reply", if (done) ok("subscribed") else err("failed to subscribe"))
                }
            }

            else -> if (BuildConfig.DEBUG) Log.d(TAG, "unhandled channel $channel")
        }
    }

    private fun connectMqtt(data: JSONObject?) {
        // A null details means parsing rejected the input, and nothing is saved or connected.
        val details = data?.let { MqttDetails.parse(it, MachineId.get(activity)) }
        if (data == null || details == null) {
            emit("connect-mqtt-reply", err("Bad MQTT details"))
            return
        }
        // An explicit connect clears the earlier auth-failure flag before retrying.
        Prefs(activity).mqttAuthFailed = false
        Prefs(activity).wantOrders = true   // explicit connect counts as the opt-in
        // The raw page JSON is saved, not the parsed details.
        MqttManager.saveDetails(activity, data)
        // Whatever result the callback gets is wrapped as success.
        MqttManager.connect(activity, details) { result ->
            emit("connect-mqtt-reply", ok(result))
        }
        // Ask for the notification permission, then start the order service if the
        // connection is active, whatever the answer.
        activity.permissions.request(
            PermissionGate.NOTIFICATIONS,
            PermissionGate.NOTIFICATIONS_REASON,
        ) {
            // Checked when the permission answer arrives, not when connect is called. If the
            // connection is inactive then, the service is not started.
            if (MqttManager.isActive()) OrderConnectionService.start(activity)
            // Prime the local-network grant for later printing; the answer is not needed here.
            activity.permissions.request(
                PermissionGate.LOCAL_NETWORK,
                PermissionGate.LOCAL_NETWORK_REASON,
            ) { /* no-op */ }
        }
    }

    /** Asks for local-network access, then runs [onGranted] whether or not it was granted. */
    private fun withLocalNetwork(onGranted: () -> Unit) {
        activity.permissions.request(
            PermissionGate.LOCAL_NETWORK,
            PermissionGate.LOCAL_NETWORK_REASON,
        ) { onGranted() }
    }

    // ---- QRkey Companion request/response framing ------------------------------

    /**
     * Runs a companion request and posts the reply back under the matching `rid` as
     * `{ k: "reply", rid, ok, data|error }`. [work] must return a JSON-serialisable value (or null).
     */
    private fun companionReply(p: JavaScriptReplyProxy, rid: String, failureKind: String? = null, work: () -> Any?) {
        // Without a `rid` the reply could not be matched, so [work] is not run.
        if (rid.isEmpty()) return
        val reply = JSONObject().put("k", "reply").put("rid", rid)
        try {
            // [work] runs on the message-callback thread.
            reply.put("ok", true).put("data", work())
        } catch (e: Exception) {
            Log.w(TAG, "companion request failed: ${e.javaClass.simpleName}")
            // Only requests that pass a failureKind (status) report telemetry.
            if (failureKind != null) Telemetry.warn(failureKind, "Companion getStatus failed (${e.javaClass.simpleName})", mapOf("error_class" to e.javaClass.simpleName))
            // The page gets a generic message; the exception class only reaches the log.
            reply.put("ok", false).put("error", "The QRkey app couldn't do that")
        }
        try {
            p.postMessage(reply.toString())
        } catch (e: Exception) {
            // The page may be gone; the reply is dropped.
        }
    }

    /**
     * Offers the page the current FCM token for [user], unless that (token, user) pair is
     * already recorded as registered.
     */
    private fun fcmCheck(user: String) {
        if (user.isEmpty()) return
        // Captured before the async token fetch, so the offer goes to the proxy current at request
        // time.
        val p = proxy
        // At most one dispatch per (token, account): skip when this pair is already registered.
        FcmTokens.get { token ->
            if (token != null && p != null &&
                Prefs(activity).fcmRegisteredKey != FcmTokens.registrationKey(token, user)) {
                try {
                    p.postMessage(JSONObject().put("k", "fcm").put("token", token).put("user", user).toString())
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Called after the page confirms the token is registered; records the (token, user) pair so
     * later checks stay quiet.
     */
    private fun fcmRegistered(user: String, token: String) {
        if (user.isEmpty() || token.isEmpty()) return
        // A single key is kept, so registering another user replaces it and the earlier pair gets
        // offered again.
        Prefs(activity).fcmRegisteredKey = FcmTokens.registrationKey(token, user)
    }

    fun detach() {
        // Later emits are dropped.
        proxy = null
        // Queued tasks still finish; execute after this throws RejectedExecutionException.
        worker.shutdown()
    }
}
