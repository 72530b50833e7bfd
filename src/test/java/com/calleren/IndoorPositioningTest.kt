/*
 * Robolectric tests of the activity's portal-data handling, indoor positioning through IAService,
 * dead zones from a bitmask, and conversion to floor plan points. IndoorSdk sends the portal data,
 * restarts indoor positioning, builds IAService from the intent the activity started, and sends
 * the ready type. That type decides whether fixes reach the web app as floor plan pixels ("point")
 * or as raw coordinates ("latLng"). Floor plans made by plan map a position to pixels by a plain
 * scale, so a fix of (2, 3) on scale 10 lands at (20, 30). Each test resets the shared statics
 * first.
 */
package com.calleren

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import com.alrirex.android.sdk.IALocation
import com.alrirex.android.sdk.IARegion
import com.alrirex.android.sdk.resources.IAFloorPlan
import com.calleren.activities.MainActivity
import com.calleren.services.BeaconScanningService
import com.calleren.services.IAService
import com.calleren.services.IndoorOutdoorTransitionService
import com.calleren.utility.Constants
import com.calleren.utility.Utility
import com.estimote.coresdk.common.config.EstimoteSDK
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * Gives a three-point campus and a single building triangle, plus the keys needed to set up the
 * beacon SDK and indoor positioning.
 */
private const val PORTAL = """{"polygons":true,"mobappconfig":true,"data":{"BuildingPolygons":["1.1,1.1 1.1,1.2 1.2,1.2"],
 "PortalParamDictionary":{"mobappconfigs":{"CampusPolygon":"1,1 1,2 2,2","EstimoteAppId":"app","EstimoteApptoken":"token",
 "AlriRexApiKey":"key","AlriRexApiSecret":"secret"}}}}"""

/** A floor plan whose pixel is (scale·lat, scale·lng). */
private fun plan(id: String, scale: Double) = IAFloorPlan(id, id, "", 100, 100, 0,
    doubleArrayOf(1 / scale, 0.0, 0.0, 0.0, 1 / scale, 0.0), doubleArrayOf(scale, 0.0, 0.0, 0.0, scale, 0.0))

/** The next started service of that class, skipping others. */
private fun started(cls: Class<*>): Intent? {
    // Every started service it passes over is used up, so calls for different classes must come in
    // the order the app started them.
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
        val next = app.nextStartedService ?: return null
        if (next.component!!.className == cls.name) return next
    }
}

/** Plays the indoor SDK: portal data and a restart start IAService, which Android runs; fixes go into its listener. */
class IndoorSdk(activity: MainActivity, ready: String = "point") {
    /**
     * The bridge object the web app would call, bound to this activity.
     */
    val web = WebApp.callback(activity)
    val service: IAService

    init {
        web.portalData(PORTAL)
        web.restartIAService()
        // Built from the intent the activity started, so the service gets the key extras, then
        // taken through create and one start command.
        service = Robolectric.buildService(IAService::class.java, started(IAService::class.java)).create().startCommand(0, 1).get()
        // Tells the app the web side is ready and which form the locations should take.
        web.passDataToWebApp("{\"type\":\"$ready\"}")
    }

    fun fix(lat: Double, lng: Double, region: IARegion? = IARegion.floorPlan(plan("fp", 1.0))) {
        service.onLocationChanged(IALocation.Builder().withLatitude(lat).withLongitude(lng).withRegion(region).build())
        // Waits on an empty task submitted after the fix, so the callback exists before it is
        // read.
        service.mThreadPool.submit {}.get()
    }

    fun location(): JSONObject = JSONObject(WebApp.last("callbackOnLocationChanged")!!)

    /**
     * Sends a fix and returns the isDeadZone flag of the location it produced.
     */
    fun deadZone(lat: Double, lng: Double): Boolean {
        fix(lat, lng)
        return location().getBoolean("isDeadZone")
    }
}

/** Jobs 3 and 6-8: portal data, indoor positioning through IAService, dead-zone bitmask, floor points. */
@RunWith(RobolectricTestRunner::class)
class IndoorPositioningTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // Constants and the beacon SDK ids are static, so values from earlier tests would remain
        // without this reset.
        Constants.polyLocCampus = null
        Constants.polyLocBuilding = null
        Constants.isUserInsideCampus = false
        Constants.isUserInsideBuilding = false
        EstimoteSDK.appId = null
        EstimoteSDK.appToken = null
        // Marks external storage as mounted for code that checks its state before using the
        // storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Play.fresh()
    }

    /** Writes a PNG into the storage folder (or where [name] leads); the colour of a pixel depends on its x. */
    private fun mask(name: String, w: Int, h: Int, colour: (Int) -> Int) {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Every pixel in column x gets colour(x), so only x decides a pixel's colour.
        for (x in 0 until w) for (y in 0 until h) bitmap.setPixel(x, y, colour(x))
        File(Utility.getStoragePath(app), name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun portalDataSetsPolygonsStartsTransitionInitialisesBeaconsAndEnablesIndoorPositioning() {
        val activity = WebApp.launch()

        WebApp.callback(activity).portalData(PORTAL)

        // "1,1 1,2 2,2" gives three campus vertices; the building's third pair "1.2,1.2" gives
        // longitude 1.2, so each pair is read as latitude then longitude.
        assertEquals(3, Constants.polyLocCampus!!.size)
        assertEquals(1.2, Constants.polyLocBuilding!!.single()[2].longitude, 0.0)
        // The transition service is started in bounding-box mode.
        assertTrue(started(IndoorOutdoorTransitionService::class.java)!!.getBooleanExtra("isBoundingBoxDetection", false))
        assertEquals("app" to "token", EstimoteSDK.appId to EstimoteSDK.appToken)
        // Succeeds because the portal supplied the indoor positioning key and secret, which reach
        // the service as extras.
        assertTrue(activity.startIALocationService())
        val ia = started(IAService::class.java)!!
        assertEquals("key" to "secret", ia.getStringExtra("apiKey") to ia.getStringExtra("apiSecret"))
    }

    @Test
    fun indoorPositioningStaysOffWithoutPortalConfigs() {
        val web = WebApp.callback(WebApp.launch())

        // Neither a restart before any portal data nor one after portal data with mobappconfig
        // false starts IAService, yet the polygons are still loaded.
        web.restartIAService()
        web.portalData(PORTAL.replace("\"mobappconfig\":true", "\"mobappconfig\":false"))
        web.restartIAService()

        assertNull(started(IAService::class.java))
        assertNull(EstimoteSDK.appId)
        assertEquals(3, Constants.polyLocCampus!!.size)
    }

    @Test
    fun fixInFloorPlanReachesWebAppAsPointAndFixWithoutRegionIsDropped() {
        val indoor = IndoorSdk(WebApp.launch())

        // On a scale-10 plan, (2, 3) becomes (20, 30); the fix with no region and the fix with
        // only a venue region both send nothing, leaving one callback.
        indoor.fix(2.0, 3.0, IARegion.floorPlan(plan("fp", 10.0)))
        indoor.fix(4.0, 5.0, null)
        indoor.fix(4.0, 5.0, IARegion.venue("v"))

        assertEquals(1, WebApp.names().count { it == "callbackOnLocationChanged" })
        val location = indoor.location()
        assertEquals(20.0, location.getDouble("pointX"), 1e-4)
        assertEquals(30.0, location.getDouble("pointY"), 1e-4)
        // With no bitmask loaded, every point counts as a dead zone.
        assertTrue("no bitmask", location.getBoolean("isDeadZone"))
    }

    @Test
    fun latLngReadyCallReportsFixCoordinates() {
        val indoor = IndoorSdk(WebApp.launch(), "latLng")

        indoor.fix(2.0, 3.0, IARegion.floorPlan(plan("fp", 10.0)))

        // With "latLng", the fix's own coordinates are sent unchanged.
        assertEquals(2.0, indoor.location().getDouble("pointX"), 0.0)
        assertEquals(3.0, indoor.location().getDouble("pointY"), 0.0)
    }

    @Test
    fun floorPlanRegionIsUsedForConversionsAndVenueStartsBeaconScanningAndHeadingIsRelayed() {
        val indoor = IndoorSdk(WebApp.launch())

        // The floor plan entered here is used by the later conversion, so (2, 3) on scale 10 gives
        // (20, 30).
        indoor.service.onEnterRegion(IARegion.floorPlan(plan("fp7", 10.0)))
        WebApp.events() // the floor plan's broadcast arrives
        indoor.web.convertGPSCoordinatesToPoint("{\"pointX\":\"2\",\"pointY\":\"3\"}")
        indoor.service.onEnterRegion(IARegion.venue("venue1"))
        // The heading, 45, is sent as the callback's detail.
        indoor.service.onHeadingChanged(77L, 45.0)

        assertEquals("fp7", JSONObject(WebApp.last("callbackOnEnterRegion")!!).getString("floorPlanId"))
        assertEquals(20.0, indoor.location().getDouble("pointX"), 1e-4)
        assertEquals(30.0, indoor.location().getDouble("pointY"), 1e-4)
        assertEquals("venue1", JSONObject(WebApp.last("callbackVenueDetected")!!).getString("detail"))
        assertNotNull(started(BeaconScanningService::class.java))
        assertEquals(45.0, JSONObject(WebApp.last("callbackOnHeadingChanged")!!).getDouble("detail"), 0.0)
    }

    @Test
    fun restartIAServiceStopsAndStartsIAService() {
        val indoor = IndoorSdk(WebApp.launch())

        indoor.web.restartIAService()

        // A restart stops IAService and then starts it again with the same key.
        assertEquals(IAService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("key", started(IAService::class.java)!!.getStringExtra("apiKey"))
        // Android restarts the sticky service with no intent.
        val restarted = Robolectric.buildService(IAService::class.java).create().get()
        // With no intent, the restarted service still builds its location manager.
        restarted.onStartCommand(null, 0, 1)
        assertNotNull(restarted.iaLocationManager)
    }

    @Test
    fun convertGPSCoordinatesToPointUsesBuiltInFloorPlanBeforeAnyRegion() {
        val activity = WebApp.launch()
        WebApp.callback(activity).passDataToWebApp("{\"type\":\"point\"}")

        WebApp.callback(activity).convertGPSCoordinatesToPoint("{\"pointX\":\"41.5\",\"pointY\":\"-81.5\"}")

        val point = JSONObject(WebApp.last("callbackOnLocationChanged")!!)
        // The expected values are a fixed linear formula in latitude and longitude, checked within
        // 1.
        assertEquals(34.85992244466878 * 41.5 + 9.702568232641811E5 * -81.5 + 7.907716457010056E7, point.getDouble("pointX"), 1.0)
        assertEquals(-1.2823082366545638E6 * 41.5 + 5.268064946865965E7, point.getDouble("pointY"), 1.0)
        // With this built-in plan the point does not count as a dead zone.
        assertFalse(point.getBoolean("isDeadZone"))
    }

    @Test
    fun bitmaskPixelDecidesDeadZone() {
        val indoor = IndoorSdk(WebApp.launch())
        // Three columns in black, white and red, two rows high.
        mask("mask.png", 3, 2) { listOf(Color.BLACK, Color.WHITE, Color.RED)[it] }

        indoor.web.setBitmaskImagePath("{\"bitmaskName\":\"mask.png\"}")

        // On the scale-1 plan, x values 0.5, 1.5 and 2.5 fall in columns 0, 1 and 2; black and
        // white count as dead, red does not.
        assertEquals(listOf(true, true, false), (0..2).map { indoor.deadZone(it + 0.5, 1.5) })
        // Points past the right or bottom edge, or at a negative x, all count as dead.
        assertTrue("off the bitmap", listOf(3.5 to 1.5, 2.5 to 2.5, -1.5 to 1.5).all { indoor.deadZone(it.first, it.second) })
    }

    @Test
    fun largeBitmaskIsDownsampledAndPointsScaled() {
        val indoor = IndoorSdk(WebApp.launch())
        // A bitmap four times as wide as the 600 pixels it is decoded at.
        mask("big.png", 2400, 4) { Color.GREEN }

        indoor.web.setBitmaskImagePath("{\"bitmaskName\":\"big.png\"}")

        // Decoded at 600 pixels wide: 2300 / 4 is on the bitmap, 2450 / 4 is off it.
        assertFalse(indoor.deadZone(2300.0, 2.0))
        assertTrue("off the bitmap", indoor.deadZone(2450.0, 2.0))
    }

    @Test
    fun bitmaskOutsideStorageFolderIsIgnoredAndMissingOneMakesEveryFixDead() {
        val indoor = IndoorSdk(WebApp.launch())
        mask("red.png", 1, 1) { Color.RED }
        // Written one folder above the storage folder.
        mask("../black.png", 1, 1) { Color.BLACK }

        indoor.web.setBitmaskImagePath("{\"bitmaskName\":\"red.png\"}")
        indoor.web.setBitmaskImagePath("{\"bitmaskName\":\"../black.png\"}")
        // The path with ".." is rejected, and the red mask loaded before it stays in use.
        assertFalse("the red bitmask stays", indoor.deadZone(0.5, 0.5))

        indoor.web.setBitmaskImagePath("{\"bitmaskName\":\"none.png\"}")
        // A mask name with no file behind it makes every fix dead.
        assertTrue(indoor.deadZone(0.5, 0.5))
    }
}
