package `in`.qrkey.webclient

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.webkit.WebView
import `in`.qrkey.webclient.ui.AddPrinterActivity
import `in`.qrkey.webclient.ui.CheckupActivity
import `in`.qrkey.webclient.ui.PopupActivity
import `in`.qrkey.webclient.ui.PrintersActivity
import `in`.qrkey.webclient.ui.QrkeyWebViewClient
import `in`.qrkey.webclient.ui.SettingsActivity
import `in`.qrkey.webclient.ui.StatusActivity
import `in`.qrkey.webclient.ui.SupportActivity
import `in`.qrkey.webclient.ui.WelcomeActivity
import `in`.qrkey.webclient.ui.kit.Ui
import `in`.qrkey.webclient.util.PermissionGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun host() = Host.prepare()

    private fun <T : Activity> open(c: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(c, intent).setup().get().also { idle() }

    @Test fun eachScreenOpensWithItsTitleContentAndAWorkingBackButton() {
        for ((screen, title, content) in listOf(
            Triple(SettingsActivity::class.java, "Settings", "Which POS to open"),
            Triple(StatusActivity::class.java, "QRkey status", "Quick actions"),
            Triple(SupportActivity::class.java, "Support", "We're here to help"),
            Triple(AddPrinterActivity::class.java, "Add printer", "Wi-Fi / LAN"),
            Triple(PrintersActivity::class.java, "Printers", "Recent jobs"),
        )) {
            val a = open(screen)
            assertTrue("$title: ${a.texts()}", a.texts().containsAll(listOf(title, content)))
            a.window.decorView.tree().first { it.contentDescription == "Back" }.performClick()
            assertTrue(title, a.isFinishing)
        }
        val tour = open(WelcomeActivity::class.java)
        assertTrue(tour.texts().contains("Welcome to QRkey"))
        tour.tap("Get started")
        assertTrue(tour.texts().contains("How QRkey works on this phone"))
        tour.window.decorView.tree().first { it.contentDescription == "Back" }.performClick()
        assertTrue(tour.texts().contains("Welcome to QRkey"))
        tour.window.decorView.tree().first { it.contentDescription == "Close" }.performClick()
        assertTrue(tour.isFinishing)
    }

    @Test fun aPasswordFieldStaysMasked() {
        val field = Ui(open(SettingsActivity::class.java)).input("PIN", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertTrue(field.transformationMethod is PasswordTransformationMethod)
    }

    @Test fun aPromptAnsweredAfterARotationIsDroppedAndAnInterruptedOneIsADenial() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        var granted: Boolean? = null
        fun ask() {
            screen.get().permissions.request(PermissionGate.NOTIFICATIONS, PermissionGate.NOTIFICATIONS_REASON) { granted = it }
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        ask()
        val code = shadowOf(screen.get()).lastRequestedPermission.requestCode
        screen.recreate()
        screen.get().onRequestPermissionsResult(code, PermissionGate.NOTIFICATIONS, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(null, granted)

        ask()
        // Android answers an interrupted prompt with no permissions at all.
        screen.get().onRequestPermissionsResult(shadowOf(screen.get()).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
        idle()
        assertEquals(false, granted)
    }

    @Test fun checkupShowsARedRowForAMissingPrinterWhoseButtonOpensPrinters() {
        val checkup = open(CheckupActivity::class.java)
        waitFor("the checks") { checkup.texts().contains("No printer added on this phone") }
        checkup.tap("Add printer")
        assertEquals(PrintersActivity::class.java.name, shadowOf(checkup).nextStartedActivity.component!!.className)
    }

    @Test fun aPopupOpensItsPageUnderItsTitle() {
        val popup = open(PopupActivity::class.java, Intent().putExtra("url", "https://beta-web.qrkey.in/offer").putExtra("title", "Offer"))
        assertTrue(popup.texts().contains("Offer"))
        val web = popup.window.decorView.tree().filterIsInstance<WebView>().single()
        assertEquals("https://beta-web.qrkey.in/offer", shadowOf(web).lastLoadedUrl)
    }

    @Test fun aLinkToAnotherSiteLeavesTheAppWhileAPosPageStays() {
        val main = open(MainActivity::class.java)
        val client = shadowOf(main.bridge.webView).webViewClient as QrkeyWebViewClient
        shadowOf(main).clearNextStartedActivities()
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(main.bridge.webView, "https://beta-web.qrkey.in/orders"))
        assertEquals(null, shadowOf(main).nextStartedActivity)
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(main.bridge.webView, "https://example.org/menu"))
        val out = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://example.org/menu", out.dataString)
    }
}
