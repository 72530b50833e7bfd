/*
 * Robolectric tests of a cold start through the launcher intent and of the web app's first ready
 * call. The first test checks what the launch does by itself: the androidCallback bridge is set
 * up, a low-power GPS service is started, fine location is requested, and no window event is sent
 * yet. The second test launches with a screenType extra, then checks the ready call's result and
 * the order of the three events it sends.
 */
package com.calleren

import android.Manifest
import android.content.Intent
import com.calleren.activities.MainActivity
import com.calleren.services.GPSLocationService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: the app as Android starts it, then the web app's ready call. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherActivityStartsBridgeLowPowerGpsAndAsksForLocation() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = WebApp.launch(launch)

        // The cast inside callback fails unless the activity registered androidCallback.
        WebApp.callback(activity)
        // The first service started is low-power GPS.
        val gps = shadowOf(app).nextStartedService
        assertEquals(GPSLocationService::class.java.name, gps.component!!.className)
        assertTrue(gps.getBooleanExtra("isLowPower", false))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Before the ready call the web app gets no events.
        assertTrue("no event before the web app is ready", WebApp.events().isEmpty())
    }

    @Test
    fun readyCallSendsDarkModeSettingsAndTheScreenAskedFor() {
        val activity = WebApp.launch(Intent(Intent.ACTION_MAIN).putExtra("screenType", "HomeScreen"))

        // The ready call returns true.
        assertTrue(WebApp.callback(activity).passDataToWebApp("{\"type\":\"point\"}"))

        // Dark mode goes first, then settings, then the screen from the launch intent's screenType
        // extra.
        assertEquals(listOf("callbackIsDarkMode", "callbackAppNativeSettingsChanged", "callbackNavigateToScreen"),
            WebApp.names())
        assertEquals(false, JSONObject(WebApp.last("callbackIsDarkMode")!!).getBoolean("isDarkMode"))
        val settings = JSONObject(WebApp.last("callbackAppNativeSettingsChanged")!!)
        assertTrue(settings.has("wifi") && settings.has("location") && settings.has("bluetooth"))
        assertEquals("HomeScreen", JSONObject(WebApp.last("callbackNavigateToScreen")!!).getString("screenType"))
    }
}
