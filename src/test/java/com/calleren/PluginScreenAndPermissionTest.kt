/*
 * Robolectric tests of MainActivity's Capacitor bridge, of TestActivity's layout, and of the
 * dialog that asks for background location after a fine-location result. The plugin test posts a
 * message through Capacitor's androidBridge interface as page JavaScript would. It waits for the
 * bridge's own thread, then finds the fromNative reply among the scripts that RecordingWebView
 * kept. The permission tests call onRequestPermissionsResult directly through answer, which also
 * grants the permission in the shadow application so the activity's own checks agree with the
 * result. click then presses a dialog button and idles the main looper so its handlers run.
 */
package com.calleren

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import com.calleren.activities.MainActivity
import com.calleren.activities.TestActivity
import com.getcapacitor.MessageHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Jobs 23 and 24, and the background-location dialog that follows a location grant. */
@RunWith(RobolectricTestRunner::class)
class PluginScreenAndPermissionTest {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION

    @Test
    fun customCallFromTheWebAppIsResolved() {
        val activity = WebApp.launch()
        val bridge = Shadow.extract<ShadowWebView>(activity.bridge.webView)
            .getJavascriptInterface("androidBridge") as MessageHandler

        // callbackId 7 is what the reply must carry for the web app to match it to this call.
        bridge.postMessage("""{"callbackId":"7","pluginId":"CustomNativePlugin","methodName":"customCall","options":{"message":"hi"}}""")
        val done = CountDownLatch(1)
        // Work on the bridge runs in order, so once this task runs the plugin call queued before
        // it has run too.
        activity.bridge.execute { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Idling the main looper lets the reply script be evaluated and recorded.
        WebApp.events()

        val reply = RecordingWebView.scripts.single { it.startsWith("window.Capacitor.fromNative(") }
        assertTrue(reply, reply.contains("\"callbackId\":\"7\"") && reply.contains("\"success\":true"))
    }

    @Test
    fun testActivityOpensWithItsLocationText() {
        // setup() runs create, start and resume, so the layout is inflated before the view lookup.
        val screen = Robolectric.buildActivity(TestActivity::class.java).setup().get()

        assertNotNull(screen.findViewById<TextView>(R.id.txt_location))
    }

    private fun answer(activity: MainActivity, granted: Boolean): AlertDialog? {
        // Granting first keeps the shadow's permission state the same as the result passed to the
        // activity.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // 1009 is the request code these results are sent under.
        activity.onRequestPermissionsResult(1009, arrayOf(fine), intArrayOf(result))
        // Null when no alert dialog has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun fineLocationGrantShowsTheBackgroundLocationDialog() {
        val dialog = answer(WebApp.launch(), true)!!

        assertTrue(dialog.isShowing)
        assertEquals("Allow", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Don't allow", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun noDialogWhenLocationIsDeniedOrBackgroundAlreadyGranted() {
        // A denied result shows no dialog.
        assertNull(answer(WebApp.launch(), false))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(background)
        // With background location already granted, a fine-location grant shows no dialog.
        assertNull(answer(WebApp.launch(), true))
    }

    private fun click(activity: MainActivity, button: Int) {
        // Each click answers a new grant, so each button is pressed on a newly shown dialog.
        answer(activity, true)!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dialogButtonsAskForBackgroundLocationOrPointToSettings() {
        val activity = WebApp.launch()
        click(activity, AlertDialog.BUTTON_NEGATIVE)
        // "Don't allow" only closes the dialog, with no toast.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(ShadowToast.getLatestToast())

        click(activity, AlertDialog.BUTTON_POSITIVE)
        // Without a rationale flag, "Allow" sends the user to app settings with a toast instead of
        // requesting.
        assertEquals("Please allow this permission by going into app settings.", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(background, true)
        click(activity, AlertDialog.BUTTON_POSITIVE)
        // With a rationale flag, "Allow" requests background location and nothing else.
        assertEquals(background, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
