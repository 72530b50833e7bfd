/*
 * Runs as an Android service that wraps an IALocationManager and passes its location, region and
 * heading callbacks on to the rest of the app as broadcasts. onStartCommand creates the manager
 * once and registers the service as its listener. onDestroy shuts down the worker executor, then
 * unregisters the listeners and destroys the manager. Location fixes are handled on one worker
 * thread, which saves the trace id and broadcasts fixes that carry a floor plan. The bounding-box
 * helpers check a position against the campus polygon and the building boxes, and use the shared
 * flags in Constants to decide which area broadcast to send.
 */
package com.calleren.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.maps.android.PolyUtil
import com.alrirex.android.sdk.IALocation
import com.alrirex.android.sdk.IALocationListener
import com.alrirex.android.sdk.IALocationManager
import com.alrirex.android.sdk.IALocationRequest
import com.alrirex.android.sdk.IAOrientationListener
import com.alrirex.android.sdk.IAOrientationRequest
import com.alrirex.android.sdk.IARegion
import com.calleren.model.DataModel
import com.calleren.storage.PrefUtils
import com.calleren.utility.Constants
import com.calleren.utility.Utility
import com.calleren.utility.UtilityTransition
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Indoor atlas service to do location, geoFancingOperation etc operation
 */

class IAService : Service(), IARegion.Listener, IAOrientationListener, IALocationListener {
    /**
     * Set to the service itself in onCreate; later callbacks dereference it with !!, so they rely
     * on onCreate having run first.
     */
    var context: Context? = null
    /**
     * Created only while null, so later start commands reuse the same manager; initIAResources and
     * removeIAResources dereference it with !!.
     */
    var iaLocationManager: IALocationManager? = null
    /**
     * Rebuilt on every start command; onEnterRegion dereferences it with !!, so region callbacks
     * need a start command to have run.
     */
    private var gson: Gson? = null
    /**
     * Holds the id of the last venue reported, so entering the same venue again (compared ignoring
     * case) sends no second venue broadcast.
     */
    var iaVenueID: String? = ""
    /**
     * A single worker thread runs location tasks one at a time, in the order they were submitted.
     */
    var mThreadPool: ExecutorService = Executors.newSingleThreadExecutor()


    /**
     * Returning null means the service can be started but not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        context = this

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Utility.showLog("IAService", "service started")
        gson = GsonBuilder().setLenient().create()
        // The credential check and creation run only while no manager exists, so credentials sent
        // with a later intent are ignored.
        if (iaLocationManager == null) {
            // Explicit credentials are used only when both the key and the secret are present;
            // otherwise, as on a sticky restart with no intent, the manager is created without them.
            if (intent?.getStringExtra("apiKey") != null && intent.getStringExtra("apiSecret") != null) {
                val extras = Bundle(2)
                extras.putString(IALocationManager.EXTRA_API_KEY, intent.getStringExtra("apiKey"))
                extras.putString(IALocationManager.EXTRA_API_SECRET, intent.getStringExtra("apiSecret"))
                iaLocationManager = IALocationManager.create(applicationContext, extras)
            } else {
                iaLocationManager = IALocationManager.create(applicationContext)
            }
        }

        // Runs on every start command, so each new start calls the SDK registration methods again.
        initIAResources()

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Registers the service for location updates with a default request, for region events, and
     * for orientation updates, passing 5.0 for both orientation request arguments.
     */
    fun initIAResources() {
        iaLocationManager!!.requestLocationUpdates(IALocationRequest.create(), this)
        iaLocationManager!!.registerRegionListener(this)
        iaLocationManager!!.registerOrientationListener(
                IAOrientationRequest(5.0,5.0), this)

    }

    /**
     * Undoes initIAResources listener by listener and calls destroy last; the field still points
     * to the destroyed manager afterwards.
     */
    fun removeIAResources() {
        iaLocationManager!!.removeLocationUpdates(this)
        iaLocationManager!!.unregisterRegionListener(this)
        iaLocationManager!!.unregisterOrientationListener(this)
        iaLocationManager!!.destroy()
    }

    override fun onDestroy() {
        // Shutting down first stops new location tasks from being accepted, while tasks already
        // queued still run.
        mThreadPool.shutdown()
        try {
            removeIAResources()
            Utility.showLog("IAService", "service stopped")
            super.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onLocationChanged(iaLocation: IALocation?) {

        // The callback only queues work and returns at once. The trace id is saved whenever the
        // fix has a region, but the location is broadcast only when that region has a floor plan.
        // A fix in a region without a floor plan therefore updates the preference and sends
        // nothing.
        mThreadPool.execute(Runnable {
            try {

                Utility.showLog("locationchanged", "lat ia ${iaLocation!!.latitude} long ia ${iaLocation.longitude} : ${Constants.isUserInsideBuilding}")
                if (iaLocation != null && iaLocation.region != null) {
                    if (iaLocationManager != null) {
                        val extraInfo = iaLocationManager!!.extraInfo
                        PrefUtils.with(context!!, Constants.PREF_NAME, Context.MODE_PRIVATE)
                                .save("trace_id", extraInfo.traceId)
                    }
                    val iaRegion = iaLocation.region
                    if (iaRegion.getFloorPlan() != null) {
                        Utility.showLog("locationchanged", "lat ia ${iaLocation.latitude} long ia ${iaLocation.longitude} : ${Constants.isUserInsideBuilding}")

                        sendLocationBroadCastEvent(Constants.IA_LOCATION_CALLBACK, iaLocation)
                    }

                }
            } catch (exception: NullPointerException) {

                exception.printStackTrace()
            }
        })


    }

    private fun boundingBoxOnLocationChanged(location: Location?) {
        // The incoming location only carries the coordinates: its latitude and longitude are
        // overwritten in place with Utility.currentLatLng() before the check.
        val currentLatLng = Utility.currentLatLng()

        if (location != null) {
            location.latitude = currentLatLng!!.latitude
            location.longitude = currentLatLng.longitude
            Utility.showLog("locationchanged", "lat is " + location.latitude + " long is " + location.longitude)

            boundingBoxForBuilding(location)
        }
    }

    private fun boundingBoxForBuilding(location: Location) {
        // The campus polygon is tested geodesically first, and building boxes are checked only for
        // positions inside the campus.
        val insideCampus = PolyUtil.containsLocation(LatLng(location.latitude, location.longitude), Constants.polyLocCampus, true)
        val pos = LatLng(location.latitude, location.longitude)
        if (insideCampus) {
            val insideBuilding = UtilityTransition.checkBoundingBOxForEachBuilding(location.latitude, location.longitude)

            Utility.showLog("onstartcommand", "inside Campus $insideCampus and Building $insideBuilding")
            Constants.isUserInsideCampus = true
            if (insideBuilding) {
                Constants.isUserInsideBuilding = true
                // Sent on every call that lands inside a building, with the position as a JSON
                // LatLng.
                sendLocalBroadCastEvent(Constants.INSIDE_BUILDING_AREA_CALLBACK, Gson().toJson(pos))
            } else {
                userInsideCampusBroadcast(pos)
            }
        } else {

            userOutSideCampusBroadcast(pos)
        }
    }

    /**
     * to notify for building criteria , campus criteria
     *
     * @param pos
     */
    private fun userInsideCampusBroadcast(pos: LatLng) {
        // Sends an update only when the state changes: when arriving from outside the campus, or
        // when leaving a building for the open campus. When the user is already in the campus and
        // not in a building, nothing is sent.
        if (!Constants.isUserInsideCampus) {
            sendLocalBroadCastEvent(Constants.INSIDE_CAMPUS_AREA_CALLBACK, Gson().toJson(pos))

            Constants.isUserInsideCampus = true
            Constants.isUserOutsideCampus = false
        } else if (Constants.isUserInsideBuilding) {
            sendLocalBroadCastEvent(Constants.INSIDE_CAMPUS_AREA_CALLBACK, Gson().toJson(pos))

            Constants.isUserInsideBuilding = false
            Constants.isUserInsideCampus = true
        }
    }


    private fun userOutSideCampusBroadcast(pos: LatLng) {
        // Sent once per exit, because the flag stays set until userInsideCampusBroadcast clears it
        // on re-entry from outside.
        if (!Constants.isUserOutsideCampus) {
            sendLocalBroadCastEvent(Constants.OUTSIDE_CAMPUS_AREA_CALLBACK, Gson().toJson(pos))

            Constants.isUserOutsideCampus = true
            Constants.isUserInsideCampus = false
            Constants.isUserInsideBuilding = false
        }
    }


    /**
     * Sends a local broadcast carrying the callback type and its data.
     *
     * @param callbackType
     * @param strData
     */
    private fun sendLocalBroadCastEvent(callbackType: String, strData: String?) {
        // Uses the same action and extra keys as sendLocationBroadCastEvent, so receivers tell
        // events apart by "callback_type"; here the data is a string.
        val intent = Intent()
        intent.action = Constants.INTENT_ACTION
        intent.putExtra("callback_type", callbackType)
        intent.putExtra("data", strData)
        LocalBroadcastManager.getInstance(this@IAService).sendBroadcast(intent)
    }

    override fun onEnterRegion(region: IARegion?) {
        // A floor-plan region sends two broadcasts in order: the floor plan as JSON, then its id
        // and bearing. Region types other than floor plan and venue are ignored.
        if (region != null) {
            Utility.showLog("iaRegion", region.toString())
            if (region.type == IARegion.TYPE_FLOOR_PLAN) {
                // This model is only logged; the broadcasts below are built separately.
                var obj: DataModel = DataModel(region.id)
                Utility.showLog("iaRegion", gson!!.toJson(obj))

                val dataObj = gson!!.toJson(region.floorPlan)
                Utility.sendBroadCast(Constants.SET_IA_FLOOR_PLAN_CALLBACK, dataObj, context!!)

                val obj1 = JSONObject()

                obj1.put("floorPlanId", region.id)
                obj1.put("bearing", region.floorPlan.bearing)

                // Set before the enter-region broadcast, so receivers of that event already see
                // the flag.
                Constants.isUserInsideBuilding = true

                Utility.sendBroadCast(Constants.IA_ON_ENTER_REGION_CALLBACK, obj1.toString(), context!!)
            } else if (region.type == IARegion.TYPE_VENUE) {
                // Comparing ignoring case means ids that differ only in letter case count as the
                // same venue.
                if (!iaVenueID.equals(region.id, ignoreCase = true)) {
                    Utility.showLog("iaRegion", "TYPE_VENUE")
                    iaVenueID = region.id
                    Utility.sendBroadCast(Constants.VENUE_DETECTION_CALLBACK, gson!!.toJson(DataModel(region.id)), context!!)
                }
            }
        }
    }

    override fun onExitRegion(region: IARegion?) {

    }

    fun sendLocationBroadCastEvent(callBack: String, data: IALocation) {
        val intent = Intent()
        intent.action = Constants.INTENT_ACTION
        intent.putExtra("callback_type", callBack)
        // The IALocation object itself goes into the extra, unlike the other broadcasts, which
        // carry JSON strings.
        intent.putExtra("data", data)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onOrientationChange(timestamp: Long, orientation: DoubleArray?) {

    }

    override fun onHeadingChanged(timestamp: Long, heading: Double) {
        var obj: JSONObject = JSONObject()
        println("onHeadingss")
        try {
            // Heading goes under "detail" and the timestamp under "heading"; for example, heading
            // 90.0 at timestamp 1000 produces {"detail":90.0,"heading":1000}.
            obj.put("detail", heading)
            obj.put("heading", timestamp)
            Utility.sendBroadCast(Constants.IA_ON_HEADING_CHANGED_CALLBACK, obj.toString(), context!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
