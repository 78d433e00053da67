package `in`.qrkey.webclient.bridge

import android.os.Handler
import android.os.Looper

import `in`.qrkey.webclient.AppState

/**
 * Push native -> page events from any thread, routed onto the main thread and dropped if the
 * page is not loaded.
 */
object PageEvents {
    private val main = Handler(Looper.getMainLooper())
    fun emit(channel: String, arg: Any?) {
        // The bridge is looked up when the post runs, so a page gone by then gets nothing.
        main.post { AppState.main()?.nativeBridge?.emit(channel, arg) }
    }
}
