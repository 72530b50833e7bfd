/*
 * Robolectric tests that drive the app's location features the way the web app and Play services
 * would: geofence arrival, GPS fixes for parking and for the first fix, and walking detection from
 * activity recognition. Each class resets shared singletons with Play.fresh before every test. It
 * calls androidCallback methods through WebApp, sends the app's own PendingIntents with
 * Play-services extras through Play.deliver, and runs GPSLocationService with its last start
 * intent through Play.run. Order matters: a receiver's PendingIntent exists only after the web app
 * has registered it, and events are read only after WebApp idles the main looper.
 */
package com.calleren

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.util.Log
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.calleren.Play.READY
import com.calleren.Play.app
import com.calleren.Play.fix
import com.calleren.receivers.ActivityRecognitionReceiver
import com.calleren.receivers.ArrivalNotificationReceiver
import com.calleren.services.GPSLocationService
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.DetectedActivity.IN_VEHICLE
import com.google.android.gms.location.DetectedActivity.ON_FOOT
import com.google.android.gms.location.DetectedActivity.STILL
import com.google.android.gms.location.DetectedActivity.WALKING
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Used as the key when looking up started and stopped services, so it must name the class that the
 * app starts.
 */
private val gps = GPSLocationService::class.java
/**
 * The campus polygon is the unit square CAMPUS, so a fix at (0.5, 0.5) is inside and one at (2.0,
 * 0.5) is outside. parkingObj ID 2 is the fallback lot that GpsFixTest expects when no lot
 * contains the fix.
 */
private const val ARRIVAL = "{\"campusPolygon\":\"${Play.CAMPUS}\",\"hospitalName\":\"General\"," +
    "\"mapCenter\":{\"lat\":0.5,\"lng\":0.5},\"mapNorthEast\":{\"lat\":1,\"lng\":1},\"parkingObj\":{\"ID\":2}}"

/** Job 10: arrival at the venue, from the geofence to the web app. */
@RunWith(RobolectricTestRunner::class)
class ArrivalTest {
    private val arrived = "callbackArrivedAtCampus"
    /**
     * A getter, so each read goes to the current test's application; the app keeps pending arrival
     * data here under "arrival_notification".
     */
    private val prefs get() = app.getSharedPreferences("Wayfinder2.0", 0)
    /**
     * Arrival posts notification id 123, which the tests look up here.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The transition extra takes Play services' geofence codes: 1 is enter and 2 is exit.
     */
    private fun geofence(transition: Int) =
        Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
    /**
     * Reads the latest arrival event; the !! makes the test fail at once if no arrival was sent.
     */
    private fun hospital() = JSONObject(WebApp.last(arrived)!!).getString("hospitalName")

    @Before
    fun fresh() {
        Play.fresh()
        // Only fine location is granted, so background location is absent unless a test grants it.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    }

    @Test
    fun geofenceEnterThenAFixInsideTheCampusArrives() {
        val web = WebApp.callback(WebApp.launch())
        web.registerGeofence(ARRIVAL)
        // Without Play services, the geofence request waits behind the error dialog; cancelling it
        // lets the call fail so the test can go on.
        Play.cancelPlayServicesDialog()
        // Arrival data registered before the ready call is sent on that call, which makes the
        // first of the two arrival events counted below.
        web.passDataToWebApp(READY)
        assertEquals("kept for the ready call", ARRIVAL, WebApp.last(arrived))
        assertEquals(ARRIVAL, prefs.getString("arrival_notification", null))

        // An enter transition (1) makes the receiver start GPS tracking; Play.run then runs that
        // start.
        Play.deliver(ArrivalNotificationReceiver::class.java, geofence(1))
        val service = Play.run(gps)
        // (2.0, 0.5) lies outside the unit-square campus, so this fix must not arrive; the next
        // fix, at (0.5, 0.5), must.
        service.onLocationChanged(fix(2.0, 0.5))
        service.onLocationChanged(fix(0.5, 0.5))

        // Two events: one from the ready call and one from the fix inside the campus.
        assertEquals("arrived inside only", 2, WebApp.names().count { it == arrived })
        assertEquals("General", hospital())
        // After arrival the saved data is replaced with an empty string rather than removed.
        assertEquals("", prefs.getString("arrival_notification", null))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The activity is in the foreground, so arrival goes to the web app without a
        // notification.
        assertNull("foreground: no notification", notifications.getNotification(123))
    }

    @Test
    fun arrivalInBackgroundNotifiesAndItsTapReachesTheNextReadyCall() {
        val activity = WebApp.launch()
        // Pausing the activity puts the app in the background, so arrival posts notification 123
        // instead of reaching the web app.
        getInstrumentation().callActivityOnPause(activity)
        // Here the arrival data comes in the service's start intent rather than from prefs.
        Play.run(gps, Intent(app, gps).putExtra("arrival_notification_data", ARRIVAL)).onLocationChanged(fix(0.5, 0.5))

        // The intent saved in the notification's PendingIntent is the one a tap would deliver to
        // the activity.
        val tap = shadowOf(notifications.getNotification(123).contentIntent).savedIntent
        getInstrumentation().callActivityOnNewIntent(activity, tap)
        WebApp.callback(activity).passDataToWebApp(READY)
        assertEquals("General", hospital())
    }

    @Test
    fun aStickyRestartWithoutIntentKeepsTrackingAndArrivesNowhere() {
        val service: Service = Robolectric.buildService(gps).create().get()
        // A sticky restart passes a null intent. The service must still return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        (service as GPSLocationService).onLocationChanged(fix(0.5, 0.5))
        // With no arrival data, a fix inside the campus does not stop the service.
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun onlyAnErrorFreeEnterStartsTracking() {
        WebApp.callback(WebApp.launch()).registerGeofence(ARRIVAL)
        // Clearing the earlier starts means only starts caused by the two deliveries below can be
        // found.
        shadowOf(app).clearStartedServices()
        Play.deliver(ArrivalNotificationReceiver::class.java, geofence(2))
        // An enter that carries a gms_error_code is ignored, as is the exit transition (2) before
        // it.
        Play.deliver(ArrivalNotificationReceiver::class.java, geofence(1).putExtra("gms_error_code", 1000))
        assertNull(Play.started(gps))
    }

    @Test
    fun resumeRestartsTrackingFromSavedDataOnlyWithoutBackgroundPermission() {
        prefs.edit().putString("arrival_notification", ARRIVAL).commit()
        WebApp.launch()
        // Without background permission, launching the activity restarts tracking and passes the
        // saved arrival data along.
        assertEquals(ARRIVAL, Play.started(gps)!!.getStringExtra("arrival_notification_data"))

        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        WebApp.launch()
        // Once background location is granted, the launch's GPS start carries no arrival data.
        assertNull(Play.started(gps)!!.getStringExtra("arrival_notification_data"))
    }
}

/** Jobs 14 and 15: GPS fixes for the nearest parking and the first fix. */
@RunWith(RobolectricTestRunner::class)
class GpsFixTest {
    private val first = "callbackFirstGPSLocationUpdate"

    @Before
    fun fresh() = Play.fresh()

    /** The web app, arrived or not, checks parking; a fix at (lat, lat) reaches the GPS service. */
    private fun nearestParking(lat: Double, arrival: String? = ARRIVAL): String? {
        // Resets again because each test calls this helper twice, and registrations left by the
        // first call must not leak into the second.
        Play.fresh()
        val web = Play.ready()
        arrival?.let { web.registerGeofence(it) }
        // Lot A's polygon is the campus unit square. Lot B covers x 2 to 3, so a fix at 5.0 lies
        // in neither.
        web.validateNearestParking("[{\"ID\":1,\"LotName\":\"A\",\"Details\":{\"polygon\":\"${Play.CAMPUS}\"}}," +
            "{\"ID\":2,\"LotName\":\"B\",\"Details\":{\"polygon\":\"2,0 2,1 3,1 3,0\"}}]")
        Play.run(gps).onLocationChanged(fix(lat, lat))
        // Drains pending work so the service's events and stop happen before parking is requested.
        WebApp.events()
        web.getNearestParking()
        // The service stops exactly once after its fix.
        assertEquals(listOf(gps.name), Play.stopped())
        // Returns the data of the latest callbackNearestParking event, which is the string "null"
        // when no lot qualifies.
        return WebApp.last("callbackNearestParking")
    }

    @Test
    fun nearestParkingIsTheLotAroundTheFixElseTheArrivalsOne() {
        val lot = JSONObject(nearestParking(0.5))
        assertEquals("A", lot.getString("LotName"))
        assertEquals("0.5", lot.getString("LongitudeString"))
        // At (5.0, 5.0) no polygon holds the fix, so the result falls back to the arrival's
        // parkingObj ID 2, lot B, with the fix's latitude 5.0.
        val arrivals = JSONObject(nearestParking(5.0))
        assertEquals("B", arrivals.getString("LotName"))
        assertEquals(5.0, arrivals.getDouble("Latitude"), 0.0)
    }

    @Test
    fun withoutArrivalDataOnlyALotAroundTheFixIsNearest() {
        assertEquals("A", JSONObject(nearestParking(0.5, null)).getString("LotName"))
        // With no arrival data to fall back on, a fix outside every lot gives the string "null".
        assertEquals("null", nearestParking(5.0, null))
    }

    @Test
    fun theFirstLowPowerFixAfterTheReadyCallIsSentAndStopsTheService() {
        val web = WebApp.callback(WebApp.launch())
        val service = Play.run(gps)
        // This fix comes before the ready call and is not sent; events() drains it so the filter
        // below sees only later events.
        service.onLocationChanged(fix(1.0, 1.0))
        WebApp.events()
        web.passDataToWebApp(READY)
        service.onLocationChanged(fix(2.0, 3.0))
        service.onLocationChanged(fix(4.0, 4.0))
        // Only the first fix after the ready call, at (2.0, 3.0), is sent; its lng 3.0 is checked,
        // and the fix at (4.0, 4.0) is dropped.
        assertEquals(listOf(3.0), WebApp.events().filter { it.first == first }.map { JSONObject(it.second).getDouble("lng") })
        assertEquals(listOf(gps.name), Play.stopped())
    }
}

/** Job 19: activity recognition tells a walk that follows a drive. */
@RunWith(RobolectricTestRunner::class)
class WalkingTest {
    private val walking = "callbackWalkingTransitionDetected"

    @Before
    fun fresh() = Play.fresh()

    /** Play services' activity result, probable activities as (type, confidence). */
    private fun read(vararg activities: Pair<Int, Int>) = Play.deliver(ActivityRecognitionReceiver::class.java,
        Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
            ActivityRecognitionResult(activities.map { DetectedActivity(it.first, it.second) }, 1L, 1L)))

    @Test
    fun drivingThenWalkingIsTheWalkingTransition() {
        val web = Play.ready()
        web.startUserActivityService()
        // Cancelling the Play services dialog makes the activity-updates request fail, which the
        // app logs under the "useractivity" tag.
        Play.cancelPlayServicesDialog()
        assertTrue(ShadowLog.getLogsForTag("useractivity").any { it.msg == "events listener failed" })

        read(IN_VEHICLE to 90)
        read(WALKING to 90)
        // "7" is DetectedActivity.WALKING: a drive followed by walking reports the walking type.
        assertEquals("7", WebApp.last(walking))

        web.stopUserActivityService()
        // Stopping also waits behind the dialog; once it is cancelled, the app writes a debug log
        // under "MYCOMPONENT".
        Play.cancelPlayServicesDialog()
        assertTrue(ShadowLog.getLogsForTag("MYCOMPONENT").any { it.type == Log.DEBUG })
    }

    @Test
    fun onlyAConfidentDriveArmsAndWalkingOrOnFootThenCounts() {
        // Walking before any drive (202) and STILL (203) send nothing. IN_VEHICLE at 70 (204) does
        // not arm, so the walk after it (205) is ignored. The most probable activity in 206 is
        // IN_VEHICLE at 80, which arms. ON_FOOT at 90 (207) then sends "2", the ON_FOOT type, as
        // the only event.
        Play.ready().startUserActivityService()
        read(WALKING to 90)
        read(STILL to 90)
        read(IN_VEHICLE to 70)
        read(WALKING to 90)
        read(ON_FOOT to 30, IN_VEHICLE to 80)
        read(ON_FOOT to 90)
        assertEquals(listOf(walking to "2"), WebApp.events().filter { it.first == walking })
    }
}
