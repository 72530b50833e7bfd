/*
 * Robolectric tests of the route engine through JSInterface. setUp makes the ready call and loads
 * a small two-floor map, with version "v7", through initializeCpp. Each test then asks for
 * directions and reads the latest callbackGetDirections data as JSON with Distance, Path and
 * Status. Every direction call snaps a coordinate to the nearest point on its floor and returns
 * the shortest edge path between the two ends. Floors join at the LIFT point, which costs no
 * distance. Map loading goes through AsyncTask, so setUp makes those tasks run inline before any
 * call reads results.
 */
package com.calleren

import com.alrirex.android.sdk.IARegion
import com.alrirex.android.sdk.resources.IAFloorPlan
import com.calleren.activities.MainActivity
import com.calleren.jswrapper.JSInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPausedAsyncTask

/** Jobs 4 and 5: map data into native-lib, its cache, and shortest paths as callbackGetDirections. */
@RunWith(RobolectricTestRunner::class)
class RouteEngineTest {
    // Floor 1: ENT (0,0) - (10,0) - LIFT (10,10); floor 2: LIFT (10,10) - (10,30) - ROOM (40,30),
    // and (90,90), which no edge reaches.
    private val map = JSONObject("""{"Status":"Success","Message":"","Data":[
        {"FloorId":1,"Points":"0,0,ENT 10,0 10,10,LIFT","Beacons":[],
         "Edges":[{"StartPoint":"0,0","EndPoint":"10,0"},{"StartPoint":"10,0","EndPoint":"10,10"}]},
        {"FloorId":2,"Points":"10,10,LIFT 10,30 40,30,ROOM 90,90","Beacons":[],
         "Edges":[{"StartPoint":"10,10","EndPoint":"10,30"},{"StartPoint":"10,30","EndPoint":"40,30"}]}]}""").toString()

    private lateinit var activity: MainActivity
    private lateinit var web: JSInterface

    @Before
    fun setUp() {
        // Runs each AsyncTask on the calling thread, so the map is loaded by the time
        // initializeCpp returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        activity = WebApp.launch()
        web = WebApp.callback(activity)
        web.passDataToWebApp("{\"type\":\"point\"}")
        web.initializeCpp(JSONObject().put("data", map).put("mapVersion", "v7").toString())
    }

    /**
     * Parsed again on each call, so it always reflects the most recent directions event.
     */
    private fun directions(): JSONObject = JSONObject(WebApp.last("callbackGetDirections")!!)

    private fun distance(): Double = directions().getDouble("Distance")

    @Test
    fun mapIsLoadedReportedAndReloadedFromTheCacheOnTheNextStart() {
        assertEquals("v7", JSONObject(WebApp.last("callbackCppInitializationDone")!!).getString("status"))
        web.cppStatus()
        assertEquals("v7", JSONObject(WebApp.last("callbackCppInitializationStatus")!!).getString("status"))

        // A new launch with no initializeCpp still reports "v7", so the map must come from the
        // cache written by the first load.
        val next = WebApp.callback(WebApp.launch())
        next.passDataToWebApp("{\"type\":\"point\"}")
        next.cppStatus()
        assertEquals("v7", JSONObject(WebApp.last("callbackCppInitializationStatus")!!).getString("status"))
    }

    @Test
    fun eachDirectionCallGivesTheShortestPath() {
        web.calculateSPCFromCPP("{\"from\":\"ENT\",\"to\":\"ROOM\"}")
        // ENT to LIFT is 10 + 10 on floor 1, and LIFT to ROOM is 20 + 30 on floor 2, giving 70.
        assertEquals(70.0, distance(), 1e-6)
        val floors = (0 until directions().getJSONArray("Path").length())
            .map { directions().getJSONArray("Path").getJSONObject(it).getInt("FloorId") }
        // Three path points on each floor: ENT, (10,0) and LIFT, then LIFT, (10,30) and ROOM.
        assertEquals(listOf(1, 1, 1, 2, 2, 2), floors)

        // (1,1) snaps to ENT at (0,0), so the route and its distance of 70 match the quick-link
        // case.
        web.getDirectionWithXY("{\"floorId\":\"1\",\"pointX\":\"1\",\"pointY\":\"1\",\"quickLink\":\"ROOM\"}")
        assertEquals(70.0, distance(), 1e-6)

        // (11,29) on floor 2 snaps to (10,30): ENT to LIFT is 20, plus 20 up to (10,30), giving
        // 40.
        web.getDirectionWithQLTOXY("{\"from\":\"ENT\",\"to\":{\"pointX\":\"11\",\"pointY\":\"29\",\"floorId\":\"2\"}}")
        assertEquals(40.0, distance(), 1e-6)

        // (9,1) snaps to (10,0) and (39,31) to ROOM: 10 + 20 + 30 = 60.
        web.getDirectionWithXYToXY("{\"from\":{\"floorId\":1,\"pointX\":9,\"pointY\":1},\"to\":{\"floorId\":2,\"pointX\":39,\"pointY\":31}}")
        assertEquals(60.0, distance(), 1e-6)

        // With a floor plan whose transform maps (lat, lng) to (lat, lng) pixels.
        val identity = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0)
        // Entering a floor-plan region gives the activity the transform needed to turn lat/lng
        // into map coordinates.
        activity.onEnterRegion(IARegion.floorPlan(IAFloorPlan("fp", "1", "", 100, 100, 1, identity, identity)))
        // (12,31) maps to itself, snaps to (10,30) on floor 2, and reaches ENT in 20 + 10 + 10 =
        // 40.
        web.getDirectionWithLatLng("{\"floorId\":\"2\",\"pointX\":\"12\",\"pointY\":\"31\",\"quickLink\":\"ENT\"}")
        assertEquals(40.0, distance(), 1e-6)
    }

    @Test
    fun unknownQuickLinkUnknownFloorNoPathAndNoFloorPlanFail() {
        web.getDirectionWithLatLng("{\"floorId\":\"2\",\"pointX\":\"12\",\"pointY\":\"31\",\"quickLink\":\"ENT\"}")
        // Before any floor-plan region is entered, the lat/lng call sends an empty string rather
        // than a Failed status.
        assertEquals("", WebApp.last("callbackGetDirections"))
        web.calculateSPCFromCPP("{\"from\":\"ENT\",\"to\":\"NOWHERE\"}")
        assertEquals("Failed", directions().getString("Status"))
        // Floor 3 is not in the map, so the call fails.
        web.getDirectionWithXY("{\"floorId\":\"3\",\"pointX\":\"1\",\"pointY\":\"1\",\"quickLink\":\"ROOM\"}")
        assertEquals("Failed", directions().getString("Status"))
        // The nearest point of floor 2 to (88, 88) is (90, 90), which no edge reaches.
        web.getDirectionWithXY("{\"floorId\":\"2\",\"pointX\":\"88\",\"pointY\":\"88\",\"quickLink\":\"ENT\"}")
        assertEquals("Failed", directions().getString("Status"))
    }
}
