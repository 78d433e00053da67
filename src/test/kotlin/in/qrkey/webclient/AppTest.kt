/*
 * Robolectric tests of the app shell: MainActivity loading the POS address and opening the welcome
 * tour once, and Settings choosing the address while refusing a bad custom one. Others cover the
 * page bridge answering only allowed origins, ServerConfig's address rules, Prefs and MachineId
 * storage, and Jwt expiry parsing. The last builds the log file shared from SupportActivity and
 * checks its contents.
 */
package `in`.qrkey.webclient

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import `in`.qrkey.webclient.print.JobLog
import `in`.qrkey.webclient.print.PrinterStore
import `in`.qrkey.webclient.ui.SettingsActivity
import `in`.qrkey.webclient.ui.SupportActivity
import `in`.qrkey.webclient.ui.WelcomeActivity
import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.Jwt
import `in`.qrkey.webclient.util.MachineId
import `in`.qrkey.webclient.util.Prefs
import `in`.qrkey.webclient.util.ServerConfig
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun host() = Host.prepare()

    @Test fun startLoadsThePosAndOpensTheWelcomeTourOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With default prefs, server_mode is beta, so the WebView loads the beta address.
        assertEquals("https://beta-web.qrkey.in", shadowOf(main.bridge.webView).lastLoadedUrl)
        // The first start opens WelcomeActivity. Setting that activity up marks welcomeDone, so
        // the second MainActivity starts nothing.
        val tour = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, tour.component?.className)
        Robolectric.buildActivity(WelcomeActivity::class.java, tour).setup()
        assertTrue(Prefs(app).welcomeDone)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test fun thePosAddressFollowsSettingsAndABadCustomAddressIsRefused() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.tap("Custom address on qrkey.in")
        // The custom field is found by its hint among all views. An http address fails
        // normalizeCustomUrl, which requires https.
        settings.window.decorView.tree().filterIsInstance<EditText>().first { it.hint == "https://something.qrkey.in" }
            .setText("http://pos.qrkey.in")
        settings.tap("Apply and reload")
        assertEquals("Enter an https:// address on a qrkey.in subdomain", ShadowToast.getTextOfLatestToast())
        // A refused address leaves server_mode at its beta default.
        assertEquals("beta", Prefs(app).serverMode)

        settings.tap("Old POS (web.qrkey.in)")
        settings.tap("Apply and reload")
        assertEquals("production", Prefs(app).serverMode)
        // A new MainActivity reads the saved mode, so production loads web.qrkey.in.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://web.qrkey.in", shadowOf(main.bridge.webView).lastLoadedUrl)
    }

    @Test fun thePagesStatusRequestIsAnsweredUnderItsRidAndOtherOriginsAreIgnored() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = PageProxy()
        val status = JSONObject().put("k", "status").put("rid", "r7")
        // The same status request from an origin outside qrkey.in gets no reply, while the default
        // origin passes.
        page.send(main, status, origin = "https://evil.example")
        assertTrue(page.received.isEmpty())
        page.send(main, status)
        val reply = page.received.single()
        // The reply echoes the request's rid, r7, and reports the build's version name.
        assertEquals("r7", reply.getString("rid"))
        assertEquals("3.2.2", reply.getJSONObject("data").getJSONObject("app").getString("version"))
        assertEquals("Not receiving orders on this phone yet", reply.getJSONObject("data").getJSONObject("connection").getString("detail"))
    }

    @Test fun customAddressesAndBridgeOrigins() {
        // Surrounding spaces, the upper-case host and the trailing slash are all normalized away.
        assertEquals("https://shop.qrkey.in/pos", ServerConfig.normalizeCustomUrl("  https://Shop.qrkey.in/pos/ "))
        // This host ends in evil.example, not .qrkey.in.
        assertNull(ServerConfig.normalizeCustomUrl("https://qrkey.in.evil.example"))
        assertNull(ServerConfig.normalizeCustomUrl("https://user@shop.qrkey.in"))
        // Without a scheme there is no host, so the result is null.
        assertNull(ServerConfig.normalizeCustomUrl("shop.qrkey.in"))
        assertTrue(ServerConfig.isBridgeOrigin(Uri.parse("https://beta-web.qrkey.in")))
        assertFalse(ServerConfig.isBridgeOrigin(Uri.parse("http://beta-web.qrkey.in")))
        // evilqrkey.in has no dot before qrkey.in, so it fails.
        assertFalse(ServerConfig.isBridgeOrigin(Uri.parse("https://evilqrkey.in")))
    }

    @Test fun settingsAndTheDeviceIdAreKeptInTheAppsStorage() {
        Prefs(app).apply { textZoom = 130; orientation = "landscape"; alertSound = "class_bell" }
        // Values land in qrkey_prefs under their own keys, and a fresh Prefs reads them back.
        val stored = app.getSharedPreferences("qrkey_prefs", 0)
        assertEquals(130, stored.getInt("text_zoom", 0))
        Prefs(app).run { assertEquals(130, textZoom); assertEquals("landscape", orientation); assertEquals("class_bell", alertSound) }
        val id = MachineId.get(app)
        assertEquals(id, app.getSharedPreferences("qrkey_device", 0).getString("machine_id", null))
        // A second call returns the saved id instead of making a new one.
        assertEquals(id, MachineId.get(app))
    }

    @Test fun jwtExpiry() {
        // JWT parts are built here as unpadded URL-safe base64.
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // exp from the payload, the middle part, comes back in seconds.
        assertEquals(1_900_000_000L, Jwt.expSeconds(b64("{\"alg\":\"HS256\"}") + "." + b64("{\"exp\":1900000000}") + ".sig"))
        assertNull(Jwt.expSeconds(b64("{}") + "." + b64("{\"sub\":\"x\"}") + ".sig"))
        // A plain password, not a token, gives null instead of throwing.
        assertNull(Jwt.expSeconds("plain-password"))
    }

    @Test fun shareLogsHandsAFileWithTheLoggedLines() {
        EventLog.connection("Connected to broker for the log test")
        val store = PrinterStore(app)
        // Kitchen gets a recorded success, while Bar is added but never used.
        store.recordResult(store.add("Kitchen", "network", "127.0.0.1").id, true, "Test page printed")
        store.add("Bar", "network", "127.0.0.2")
        // The job's payload carries "Table 9", which must not reach the export.
        JobLog(app).add(JobLog.FAILED, "Counter 1", "Bar", "Connection refused", JSONObject().put("data", "Table 9 order"))
        val support = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        support.tap("Share logs")
        // The chooser wraps the ACTION_SEND intent. Its stream URI is read back through the
        // content resolver, as a receiving app would read it.
        val chooser = shadowOf(support).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val text = app.contentResolver.openInputStream(uri)!!.use { it.bufferedReader().readText() }
        assertTrue(text.contains("Connected to broker for the log test"))
        assertTrue(text.contains("QRkey Merchant 3.2.2"))
        // The address label includes port 9100, followed by the timestamp from EventLog.format,
        // two spaces and then the result.
        assertTrue(text, Regex("Kitchen · network 127.0.0.1:9100 · [-0-9: ]+ {2}OK · Test page printed").containsMatchIn(text))
        assertTrue(text, text.contains("Bar · network 127.0.0.2:9100 · Not used yet"))
        assertTrue(text, Regex("[-0-9: ]+ {2}Failed · Counter 1 · Bar · Connection refused").containsMatchIn(text))
        // The job payload's text stays out of the file.
        assertFalse(text.contains("Table 9"))
    }
}
