/*
 * Robolectric tests for what the app sends the web app as device state and entry points change.
 * These cover wifi, Bluetooth and location-provider broadcasts as
 * callbackAppNativeSettingsChanged, night mode as callbackIsDarkMode, deep links held until the
 * ready call, and WayfinderSdkProvider entry points that start MainActivity with a screen type.
 * Most tests begin with WebApp.ready, so the events from the ready call itself are already cleared
 * and the latest event comes from the change under test. The deep-link tests step the main looper
 * by fixed delays through idle, to show nothing is sent before the ready call and exactly one
 * event is sent after it.
 */
package com.calleren

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import com.calleren.activities.MainActivity
import com.calleren.utility.AppInitProvider
import com.calleren.utility.Constants
import com.calleren.utility.Utility
import com.calleren.utility.WayfinderSdkProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 21 and 22: device settings and night mode, deep links and the SDK's entry points. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndEntriesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Takes the latest settings event; the !! fails the test if no change was sent.
     */
    private fun settings() = JSONObject(WebApp.last("callbackAppNativeSettingsChanged")!!)

    /**
     * Advances the main looper's clock, so tasks posted with a delay up to ms run.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun wifiBluetoothAndLocationChangesSendTheSettings() {
        WebApp.ready()
        // The manager's state is set to match the broadcast extra, so the sent settings agree
        // either way.
        app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        assertFalse(settings().getBoolean("wifi"))

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertTrue(settings().getBoolean("bluetooth"))

        // Each provider switch sends LocationManager.PROVIDERS_CHANGED_ACTION, as Android does.
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // Turning off both providers yields location false; turning off just one is not shown
        // here.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertFalse(settings().getBoolean("location"))
    }

    @Test
    fun afterAStopAndRestartEachChangeIsSentOnce() {
        // Resets LocalBroadcastManager so receivers from earlier tests cannot add extra events.
        Play.fresh()
        WebApp.ready()
        // A full stop and restart re-registers the receivers. One event each below shows that no
        // second registration remains.
        WebApp.controller.pause().stop().restart().resume()
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        // Sent through the app's own broadcast helper, checking the beacon path besides the system
        // broadcasts.
        Utility.sendBroadCast(Constants.BEACON_FOUND, "{}", app)

        assertEquals(1, WebApp.names().count { it == "callbackAppNativeSettingsChanged" })
        assertEquals(1, WebApp.names().count { it == Constants.BEACON_FOUND })
    }

    @Test
    fun radiosStillSwitchingSendNoSettings() {
        WebApp.ready()
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON))

        // Intermediate states such as ENABLING and TURNING_ON send nothing.
        assertTrue(WebApp.events().isEmpty())
    }

    @Test
    fun nightModeChangeSendsDarkMode() {
        WebApp.ready()
        RuntimeEnvironment.setQualifiers("+night")
        // configurationChange delivers the new night qualifier to the activity, which reports dark
        // mode.
        WebApp.controller.configurationChange()

        assertTrue(JSONObject(WebApp.last("callbackIsDarkMode")!!).getBoolean("isDarkMode"))
    }

    @Test
    fun launchDataIsSentAsDeepLinkOnceTheWebAppIsReady() {
        val activity = WebApp.launch(Intent(Intent.ACTION_VIEW, Uri.parse("wayfinder://directory/12")))
        // 600 ms without a ready call sends nothing, so the launch's deep link is held.
        idle(600)
        assertTrue(WebApp.events().isEmpty())

        WebApp.callback(activity).passDataToWebApp("{\"type\":\"point\"}")
        idle(500)

        // After the ready call, the deep link is sent with the launch URI as detail.
        assertEquals("wayfinder://directory/12", JSONObject(WebApp.last("callbackDeepLinkReceived")!!).getString("detail"))
    }

    @Test
    fun deepLinkArrivingBeforeTheReadyCallIsSentOnceAfterIt() {
        val activity = WebApp.launch()
        // A deep link can also arrive through onNewIntent before the ready call.
        WebApp.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wayfinder://events")))
        idle(600)
        assertTrue(WebApp.events().isEmpty())

        // Two ready calls still send the held link only once.
        repeat(2) {
            WebApp.callback(activity).passDataToWebApp("{\"type\":\"point\"}")
            idle(600)
        }

        assertEquals(1, WebApp.names().count { it == "callbackDeepLinkReceived" })
    }

    @Test
    fun sdkEntriesStartMainActivityWithTheirScreen() {
        // Android creates the manifest's provider at application start; Robolectric does not.
        Robolectric.setupContentProvider(AppInitProvider::class.java)
        val sdk = WayfinderSdkProvider()
        // A null screen means no callbackNavigateToScreen event is expected for that entry.
        val entries = listOf<Pair<() -> Unit, String?>>(
            { sdk.openWayfinder() } to null, { sdk.gotoDirectory() } to "DirectoryScreen",
            { sdk.gotoSavedLocations() } to "SavedLocationScreen", { sdk.gotoHome() } to "HomeScreen",
            { sdk.gotoEvents() } to "EventScreen", { sdk.gotoDirectory("host.example") } to "DirectoryScreen",
            { sdk.gotoQuickLink("QL-42") } to "QuickLinkId")
        for ((entry, screen) in entries) {
            entry()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            // Each launch clears the recorded scripts, so last reads only this entry's event.
            WebApp.callback(WebApp.launch(started)).passDataToWebApp("{\"type\":\"point\"}")
            assertEquals(screen, WebApp.last("callbackNavigateToScreen")?.let { JSONObject(it).getString("screenType") })
        }
        assertEquals("QL-42", JSONObject(WebApp.last("callbackNavigateToScreen")!!).getString("quickLink"))
        // The hostname passed to gotoDirectory is stored in the app's prefs under "n_hostname".
        assertEquals("host.example", app.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).getString("n_hostname", null))
    }
}
