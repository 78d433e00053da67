package `in`.qrkey.webclient.order

import android.content.Context
import android.net.Uri
import `in`.qrkey.webclient.BuildConfig
import `in`.qrkey.webclient.util.EventLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Loads order details from GET /api/order/notification?orderId=<id>&format=json.
 * Runs on a background worker and delivers the parsed result, or null on a non-2xx response or
 * any failure, through [callback]. Debug builds can override the API base with the contents of
 * debug-order-api.txt in the app's external files directory; otherwise [API_BASE] is used.
 */
object OrderFetcher {

    private const val API_BASE = "https://apiv2.orderapp.example"
    private val exec = Executors.newFixedThreadPool(2)

    private fun base(context: Context): String {
        if (BuildConfig.DEBUG) {
            try {
                context.getExternalFilesDir(null)
                    ?.let { File(it, "debug-order-api.txt") }
                    ?.takeIf { it.exists() }
                    ?.readText()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return it.trimEnd(*charArrayOf()) }
            } catch (_: Throwable) {
                // Debug host override is best-effort; keep the default API base on failure.
            }
        }
        return API_BASE
    }

    fun fetch(context: Context, orderUniqueId: String, receivedAt: Long, callback: (OrderInfo?) -> Unit) {
        val app = context.applicationContext
        exec.execute {
            var info: OrderInfo? = null
            try {
                val url = base(app) + "/api/order/notification?orderId=" +
                    Uri.encode(orderUniqueId) + "&format=json"
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    val code = conn.responseCode
                    if (code in 200..299) {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        info = OrderInfo.fromApi(JSONObject(body), orderUniqueId, receivedAt)
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                EventLog.app("Order details unavailable (${e.javaClass.simpleName}); showing the short card")
            }
            callback(info)
        }
    }
}
