/*
 * Robolectric tests that drive the app through the Play and WebApp helpers and check the callback
 * names and payloads the web app receives. TransitionTest loads portal polygons, feeds GPS fixes
 * to IndoorOutdoorTransitionService, and checks the order of campus, building and outside
 * callbacks, along with the services started or stopped. BeaconTest loads MAP into the app,
 * delivers telemetry through the latest BeaconManager, and checks beacon-found callbacks, the
 * inside-building flag, and the battery report followed by the trace id. Each test starts from
 * Play.fresh.
 */
package com.calleren

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import com.alrirex.android.sdk.IALocation
import com.alrirex.android.sdk.IARegion
import com.alrirex.android.sdk.resources.IAFloorPlan
import com.calleren.Play.app
import com.calleren.Play.fix
import com.calleren.services.BeaconBatteryReportingService
import com.calleren.services.BeaconScanningService
import com.calleren.services.IAService
import com.calleren.services.IndoorOutdoorBeaconScanningService
import com.calleren.services.IndoorOutdoorTransitionService
import com.calleren.utility.Constants
import com.estimote.coresdk.recognition.packets.DeviceId
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry
import com.estimote.coresdk.service.BeaconManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * The indoor/outdoor scanning service class, used both to start it and to match its name in
 * stopped lists.
 */
private val ioBeacons = IndoorOutdoorBeaconScanningService::class.java
/**
 * One floor holding one beacon with identifier "abc", major "1" and minor "2"; the tests hear
 * "abc" and read back Minor "2".
 */
private const val MAP = "{\"Status\":\"Success\",\"Message\":\"\",\"Data\":[{\"FloorId\":1,\"Points\":\"0,0 10,0\"," +
    "\"Edges\":[{\"StartPoint\":\"0,0\",\"EndPoint\":\"10,0\"}]," +
    "\"Beacons\":[{\"Identifier\":\"abc\",\"Major\":\"1\",\"Minor\":\"2\",\"UUID\":\"u\"}]}]}"

/** Job 11: GPS fixes decide campus and building, and the activity starts and stops what follows. */
@RunWith(RobolectricTestRunner::class)
class TransitionTest {
    private val campus = "callbackInsideCampusArea"
    private val building = "callbackInsideBuildingArea"
    private val outside = "callbackOutSideCampusArea"
    /**
     * The building is the square from 0.4 to 0.6 in both coordinates, so a fix at (0.5, 0.5) is
     * inside it, while (0.2, 0.2) is only on campus in the first test.
     */
    private val portal = "{\"polygons\":true,\"mobappconfig\":true,\"data\":{\"PortalParamDictionary\":" +
        "{\"mobappconfigs\":{\"CampusPolygon\":\"${Play.CAMPUS}\"}}," +
        "\"BuildingPolygons\":[\"0.4,0.4 0.4,0.6 0.6,0.6 0.6,0.4\"]}}"

    @Before
    fun fresh() = Play.fresh()

    /** The transition service that the web app's portal data started. */
    private fun transitions(): IndoorOutdoorTransitionService {
        // Portal data makes the activity start the transition service, and Play.run then runs the
        // instance that was started.
        Play.ready().portalData(portal)
        return Play.run(IndoorOutdoorTransitionService::class.java)
    }

    /**
     * Keeps only the three transition callbacks, in the order they reached the web app.
     */
    private fun moves() = WebApp.names().filter { it in listOf(campus, building, outside) }

    @Test
    fun fixesSendCampusBuildingAndOutsideAndStartOrStopTheServices() {
        val gps = transitions()
        // The first campus fix sends its position as "{lat:0.2, lng:0.2}" and starts both indoor
        // positioning and indoor/outdoor beacon scanning, which carries the map in its extra.
        gps.onLocationChanged(fix(0.2, 0.2))
        assertEquals("{lat:0.2, lng:0.2}", WebApp.last(campus))
        assertNotNull(Play.started(IAService::class.java))
        assertNotNull(Play.started(ioBeacons)!!.getStringExtra("mapFloorBeacon"))

        // Reports the scanning service as running, so the building entry and the move outside each
        // stop it, giving the two entries in the stopped list.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, ioBeacons) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        gps.onLocationChanged(fix(0.5, 0.5))
        gps.onLocationChanged(fix(2.0, 0.5))

        assertEquals(listOf(campus, building, outside), moves())
        assertEquals(listOf(ioBeacons.name, ioBeacons.name), Play.stopped())
    }

    @Test
    fun gpsAccuracyDecidesEntryNearTheBorderAndLeaving() {
        val gps = transitions()
        // Eight fixes give only five transitions, so some fixes that differ only in accuracy
        // change nothing.
        listOf(5f, 20f).forEach { gps.onLocationChanged(fix(1.0002, 0.5, it)) }
        gps.onLocationChanged(fix(0.5, 0.5))
        listOf(20f, 5f).forEach { gps.onLocationChanged(fix(0.2, 0.2, it)) }
        listOf(20f, 5f, 5f).forEach { gps.onLocationChanged(fix(2.0, 0.5, it)) }
        assertEquals(listOf(outside, campus, building, campus, outside), moves())
    }
}

/** Jobs 12 and 13: map beacons heard, and the battery report with the trace id. */
@RunWith(RobolectricTestRunner::class)
class BeaconTest {
    private val found = "callbackBeaconFound"
    private val report = "callbackBeaconReport"
    private val trace = "callbackTraceID"
    private val reporting = BeaconBatteryReportingService::class.java

    @Before
    fun fresh() {
        Play.fresh()
        // Runs AsyncTask work at once on the calling thread, so reports are sent before the
        // assertions run.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /** The ready web app that loaded MAP into the route engine. */
    private fun withMap() =
        Play.ready().apply { initializeCpp(JSONObject().put("data", MAP).put("mapVersion", "1").toString()) }

    /**
     * Runs IAService with an empty intent.
     */
    private fun indoorPositioning() = Play.run(IAService::class.java, Intent())
    /**
     * Delivers one packet to the most recently created manager, which belongs to the last service
     * started.
     */
    private fun hear(id: String, battery: Int = 80) =
        BeaconManager.instances().last().deliverTelemetries(listOf(EstimoteTelemetry(DeviceId(id), battery)))
    /**
     * The report's detail is a JSON array, one entry per map beacon that was heard.
     */
    private fun reported() = JSONArray(JSONObject(WebApp.last(report)!!).getString("detail"))
    private fun battery() = reported().getJSONObject(0).getInt("BatteryLife")
    /**
     * Keeps only report and trace callbacks, in order, so each test can check which ones were
     * sent.
     */
    private fun reportAndTrace() = WebApp.names().filter { it == report || it == trace }

    @Test
    fun mapBeaconHeardIsFoundAndMeansInsideTheBuilding() {
        withMap()
        // Once the venue entry's broadcasts are delivered, the plain scanning service below finds
        // the map without any intent extra.
        indoorPositioning().onEnterRegion(IARegion.venue("venue"))
        WebApp.events()

        Play.run(BeaconScanningService::class.java)
        hear("abc")
        assertEquals("2", JSONObject(WebApp.last(found)!!).getString("Minor"))

        Play.run(ioBeacons)
        hear("abc")
        assertEquals("abc", JSONObject(WebApp.last("callbackInsideBuildingArea")!!).getString("Identifier"))
        // Hearing a map beacon also sets the shared inside-building flag.
        assertTrue(Constants.isUserInsideBuilding)
    }

    @Test
    fun batteryReportOfHeardMapBeaconsThenTheTraceIdIndoorPositioningStored() {
        val web = withMap()
        val ia = indoorPositioning()
        val plan = IAFloorPlan("f1", "F1", "u", 10, 10, 0, DoubleArray(6), DoubleArray(6))
        ia.onLocationChanged(IALocation.Builder().withRegion(IARegion.floorPlan(plan)).build())
        // Waits on an empty task submitted after the fix, so the fix's work has run before the
        // trace id is read.
        ia.mThreadPool.submit {}.get()

        web.startBeaconBatteryReporting()
        val service = Play.run(reporting)
        hear("abc")
        // Stopping only records the stop; the report and trace id are sent from onDestroy, which
        // the test calls itself.
        web.stopBeaconBatteryReporting()
        assertEquals(listOf(reporting.name), Play.stopped())
        service.onDestroy()

        assertEquals(listOf(report, trace), reportAndTrace())
        assertEquals(80, battery())
        assertEquals(ia.iaLocationManager!!.extraInfo.traceId, JSONObject(WebApp.last(trace)!!).getString("traceId"))
    }

    @Test
    fun onlyMapBeaconsAreFoundWhateverTheCaseOfTheirId() {
        Play.ready()
        // commit writes synchronously, so the saved map is in place before the service reads it.
        app.getSharedPreferences(Constants.PREF_NAME, 0).edit().putString("beacon_data", MAP).commit()
        Play.run(BeaconScanningService::class.java, Intent())
        hear("xyz")
        assertTrue(found !in WebApp.names())
        // "ABC" matches the map's "abc" because the comparison ignores case.
        hear("ABC")
        assertTrue(found in WebApp.names())
    }

    @Test
    fun batteryReportKeepsEachMapBeaconsLatestLevelAndIsLeftOutWithoutOne() {
        Play.ready()
        val map = Intent().putExtra("mapFloorBeacon", MAP)
        // A beacon that is not on the map gives no report, only the trace id.
        Play.run(reporting, map).apply { hear("xyz") }.onDestroy()
        assertEquals(listOf(trace), reportAndTrace())

        // Hearing the same beacon at 50 and then 40 leaves one entry holding the latest level, 40.
        Play.run(reporting, map).apply { hear("ABC", 50); hear("ABC", 40) }.onDestroy()
        assertEquals(1, reported().length())
        assertEquals(40, battery())

        // Android restarts the sticky service with no intent.
        Robolectric.buildService(reporting).create().get().apply { onStartCommand(null, 0, 1); hear("abc") }.onDestroy()
        // Runs one, two and three send trace; report, trace; and trace again. With no intent there
        // is no map, so the third run reports no beacon.
        assertEquals(listOf(trace, report, trace, trace), reportAndTrace())
    }

}
