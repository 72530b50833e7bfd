/*
 * Hosts a Capacitor web app and connects it to native positioning, beacon scanning, arrival
 * geofencing, parking lookup and a native routing library. Background services report through a
 * local broadcast receiver, and handleBroadCastEvent turns each report into service starts and
 * stops and into window events for the page. The page calls back into the public methods through
 * the JSInterface that onCreate registers. Every event to the page passes through sendEventToJS,
 * which drops it until passDataToWebApp marks the page ready, and also while events are disabled.
 * Routing requests call functions from native-lib on AsyncTasks, after InitializeCppDataTask has
 * loaded the map data. Floor-plan positions are checked against an optional bitmask image and
 * against local floor geofences.
 */
package com.calleren.activities

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.estimote.coresdk.common.config.EstimoteSDK
import com.getcapacitor.BridgeActivity
import com.getcapacitor.Plugin
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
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
import com.alrirex.android.sdk.resources.IAFloorPlan
import com.alrirex.android.sdk.resources.IALatLng
import com.calleren.R
import com.calleren.jswrapper.CustomNativePlugin
import com.calleren.jswrapper.JSInterface
import com.calleren.location.GpsUtils
import com.calleren.model.ArrivalNotificationData
import com.calleren.model.DataModel
import com.calleren.model.FloorGeofence
import com.calleren.model.IALocationLatLng
import com.calleren.model.Mobappconfigs
import com.calleren.model.ParkingData
import com.calleren.model.ParkingObj
import com.calleren.model.PortalParamData
import com.calleren.model.QLTOXYModel
import com.calleren.model.XyToXyModel
import com.calleren.receivers.ActivityRecognitionReceiver
import com.calleren.receivers.ArrivalNotificationReceiver
import com.calleren.services.BeaconBatteryReportingService
import com.calleren.services.BeaconScanningService
import com.calleren.services.GPSLocationService
import com.calleren.services.IAService
import com.calleren.services.IndoorOutdoorBeaconScanningService
import com.calleren.services.IndoorOutdoorTransitionService
import com.calleren.storage.PrefUtils
import com.calleren.utility.Constants
import com.calleren.utility.Utility
import com.calleren.utility.UtilityTransition

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the IA location, region and orientation listener interfaces, so positions can arrive
 * either by direct callback or as broadcasts that servicesUpdatesReceiver passes to
 * onLocationChanged.
 */
class MainActivity : BridgeActivity(), IALocationListener, IARegion.Listener, IAOrientationListener {
    private var mContext: Context? = null
    private var locationServiceIntent: Intent? = null
    private var indoorOutDetectionService: Intent? = null
    private var iaLocationServiceIntent: Intent? = null
    private var indoorOutBeaconScanningService: Intent? = null
    private var beaconBatteryServiceIntent: Intent? = null
    private var beaconServiceIntent: Intent? = null
    private var deepLinkData: Uri? = null
    private var isGPS = false
    /**
     * Set by portalData only when its mobappconfig flag is true. It supplies the keys that
     * startIALocationService passes to IAService and the Estimote credentials.
     */
    private var mobileConfigs: Mobappconfigs? = null
    private var splashView: RelativeLayout? = null
    private var mIALocationManager: IALocationManager? = null
    /**
     * Floor plan used to convert latitude and longitude into floor-plan pixels. It is set by
     * onEnterRegion, by the SET_IA_FLOOR_PLAN broadcast, or by convertGPSCoordinatesToPoint when
     * still null. directionWithLatLng throws while it is null.
     */
    private var mFloorPlan: IAFloorPlan? = null
    /**
     * Down-sampled floor bitmask decoded by setBitmaskImagePath. While it is null,
     * onLocationChanged marks every position as a dead zone.
     */
    private var floorBitmask: Bitmap? = null
    /**
     * Set only after portalData has applied mobile configs. startIALocationService and
     * restartIAService do nothing until it is true.
     */
    private var isPortalDataAvailable = false
    /**
     * Set to true only in passDataToWebApp and never reset. Any event sent before then is dropped
     * by sendEventToJS, not queued.
     */
    private var isJSReady = false
    /**
     * inSampleSize used when the bitmask was decoded. Floor-plan pixel coordinates are divided by
     * it before a bitmask pixel is read. decodeFile changes it only for images with a side over
     * 1000 pixels.
     */
    private var resizeScale = 1
    var insideBuilding = false
    private var gson: Gson? = null
    private var wv: WebView? = null
    /**
     * Floor geofences from setLocalNotificationData. They are checked against every floor-plan
     * position in onLocationChanged.
     */
    private var localNotificationList: List<FloorGeofence>? = null
    /**
     * Remembers that a local notification event was sent, so the dismiss event goes out only once
     * after the user leaves all geofences.
     */
    private var isAnyLocalNotificationActive = false
    /**
     * Raw arrival JSON from registerGeofence or from a notification intent in onNewIntent.
     * passDataToWebApp sends it to the page when it is non-empty, and getUserSelectedParkingData
     * parses it for the selected parking.
     */
    private var arrivalNotificationData: String? = ""
    private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * JSON of the last position sent to the page as IA_LOCATION_CALLBACK.
     */
    private var strIALocation = ""
    /**
     * Cleared after the first parking-location callback is forwarded as
     * FIRST_GPS_LOCATION_CALLBACK, so later ones are not forwarded that way again.
     */
    private var isFirstLocationCallback = true
    /**
     * True sends positions as floor-plan pixel points. passDataToWebApp switches it to
     * latitude/longitude when the page reports type "latLng".
     */
    private var usePointForDirections = true
    private val MY_PERMISSIONS_REQUEST = 1009
    private var screenName = ""
    private var clientApiKey: String? = Utility.getApiKeyFromMetaData(mContext)
    private var cppJsonData: String? = ""
    private var mapVersion: String? = ""
    private var parkingToBeSaved: ParkingData? = null
    /**
     * Turned off by startBeaconBatteryReporting and back on by stopBeaconBatteryReporting. While
     * it is off, GPS location callbacks are not forwarded.
     */
    private var sendGPSUpdates = true
    private var userSelectedParkingData = ""
    /**
     * Progresses from START to RUNNING when InitializeCppDataTask begins. It then holds the map
     * version on success or FAILED otherwise. cppStatus reports it to the page.
     */
    private var cppInitTaskStatus = "START"
    /**
     * Registered through LocalBroadcastManager for Constants.INTENT_ACTION. Each intent carries a
     * "callback_type" string and a "data" payload.
     */
    private val servicesUpdatesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Utility.showLog("onreceive", "on receive called")
            // A missing type becomes the string "null", matches no constant, and reaches the final
            // branch of handleBroadCastEvent, which forwards it unchanged.
            val callbackType = intent.getStringExtra("callback_type").toString()
            if (callbackType == Constants.IA_LOCATION_CALLBACK) {
                // IA positions arrive as a Parcelable rather than a JSON string, so they skip
                // handleBroadCastEvent. The !! throws if the extra is absent.
                val iaLocation: IALocation = intent.getParcelableExtra<IALocation>("data")!!
                onLocationChanged(iaLocation)
            } else {
                val data = intent.getStringExtra("data").toString()
                handleBroadCastEvent(callbackType, data)
            }
        }
    }

    /**
     * Resends the theme, so the navigation bar colours and the page follow a system dark-mode
     * switch without a restart.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        sendDarkModeInfo()
    }

    /**
     * Constants.isAppInForeGround is cleared here and in onDestroy, and set again in onResume.
     */
    override fun onPause() {
        super.onPause()
        Constants.isAppInForeGround = false
    }

    /**
     * Maps each service callback type to service starts and stops and to state changes. Most
     * branches also forward the payload to the page. Unknown types are forwarded unchanged.
     */
    private fun handleBroadCastEvent(callbackType: String, data: String) {
        // GPS positions reach the page only while sendGPSUpdates is true. Beacon battery reporting
        // turns that off.
        if (callbackType == Constants.GPS_LOCATION_CALLBACK) {
            if (sendGPSUpdates) {
                sendEventToJS(callbackType, data)
            }
        }
        else if (callbackType == Constants.GPS_PARKING_LOCATION_CALLBACK) {
            // validateParking is tested first, so parkingArray, a lateinit set only by
            // validateNearestParking, is never read before it is assigned. The result of
            // findNearestParking stays in parkingToBeSaved until getNearestParking sends it.
            if (validateParking && parkingArray.length() > 0) {
                val obj = JSONObject(data)
                findNearestParking(
                    parkingArray,
                    obj.getDouble("lat"),
                    obj.getDouble("lng")
                )
            }
            else if (isJSReady && isFirstLocationCallback) {
                // Outside parking validation, only the first such callback after the page is ready
                // is forwarded. The location service is then stopped, so no more arrive until
                // something restarts it.
                Utility.showLog("firstgps", "update called")
                sendEventToJS(Constants.FIRST_GPS_LOCATION_CALLBACK, data)
                isFirstLocationCallback = false
                stopLocationService()
            }
        }
        else if (callbackType == Constants.SET_IA_FLOOR_PLAN_CALLBACK) {
            // Deserialized with the lenient Gson built in onCreate. The floor plan replaces any
            // earlier one, including one set by a region entry.
            mFloorPlan = gson!!.fromJson(data, IAFloorPlan::class.java)
        }
        else if (callbackType == Constants.OUTSIDE_CAMPUS_AREA_CALLBACK) {
            // Outside the campus, the transition service is kept running so a return can be
            // detected. Indoor/outdoor beacon scanning is stopped.
            insideBuilding = false
            sendEventToJS(callbackType, data)
            if (!Utility.isMyServiceRunning(mContext!!, IndoorOutdoorTransitionService::class.java)) {
                startIOService()
            }
            if (Utility.isMyServiceRunning(
                    mContext!!,
                    IndoorOutdoorBeaconScanningService::class.java
                )
            ) {
                stopIOBeaconScanningService()
            }
        }
        else if (callbackType == Constants.INSIDE_CAMPUS_AREA_CALLBACK) {
            // Entering the campus starts the transition, IA and indoor/outdoor beacon services,
            // each only if it is not already running. insideBuilding stays false until a building
            // callback arrives.
            insideBuilding = false
            sendEventToJS(callbackType, data)
            if (!Utility.isMyServiceRunning(
                    mContext!!,
                    IndoorOutdoorTransitionService::class.java
                )
            ) {
                startIOService()
            }
            if (!Utility.isMyServiceRunning(mContext!!, IAService::class.java)) {
                startIALocationService()
            }
            if (!Utility.isMyServiceRunning(
                    mContext!!,
                    IndoorOutdoorBeaconScanningService::class.java
                )
            ) {
                startIOBeaconScanningService()
            }
        }
        else if (callbackType == Constants.INSIDE_BUILDING_AREA_CALLBACK) {
            // insideBuilding is only ever set to true here. The campus callbacks clear it.
            if (!insideBuilding) {
                insideBuilding = true
            }
            sendEventToJS(callbackType, data)
            insideBuildingServices()
        }
        else if (callbackType == Constants.VENUE_DETECTION_CALLBACK) {
            // The shared campus flags are updated and services started only on the first detection
            // while isUserInsideCampus is false. startBeaconService runs on every detection and
            // restarts the beacon service each time.
            if (!Constants.isUserInsideCampus) {
                Constants.isUserInsideCampus = true
                Constants.isAroundCampus = true
                Constants.isUserOutsideCampus = false
                if (!Utility.isMyServiceRunning(
                        mContext!!,
                        IndoorOutdoorTransitionService::class.java
                    )
                ) {
                    startIOService()
                }
                if (!Utility.isMyServiceRunning(
                        mContext!!,
                        IndoorOutdoorBeaconScanningService::class.java
                    )
                ) {
                    startIOBeaconScanningService()
                }
            }
            startBeaconService()
            sendEventToJS(callbackType, data)
        }
        else if (callbackType == Constants.IA_LOCATION_CALLBACK) {
            val location: IALocation = gson!!.fromJson(data, IALocation::class.java)
            Utility.showLog("iaLocationCallBack", data)
            onLocationChanged(location)
        }
        else if (callbackType == Constants.ARRIVED_AT_CAMPUS_CALLBACK) {
            // The user has arrived, so the selected parking data is kept and the arrival geofence
            // removed, so it cannot fire again.
            userSelectedParkingData = data
            sendEventToJS(callbackType, data)
            unRegisterGeofence()
        }
        else if (callbackType == Constants.START_IA_SERVICE) {
            startIALocationService()
        }
        else if (callbackType == Constants.BEACON_FOUND) {
            sendEventToJS(callbackType, data)
        }
        else if (callbackType == Constants.IA_ON_ENTER_REGION_CALLBACK) {
            // Building services start only while Constants.isUserInsideBuilding is false. The
            // region event is forwarded to the page either way.
            if (!Constants.isUserInsideBuilding) {
                Constants.isUserInsideCampus = true
                insideBuildingServices()
            }
            sendEventToJS(callbackType, data)
        }
        else if (callbackType == Constants.BEACONS_REPORT) {
            sendEventToJS(callbackType, data)
        }
        else if(callbackType == Constants.CALLBACK_TRACE_ID) {
            // The trace id is read from preferences, not from the broadcast payload.
            sendTraceId()
        }
        else {
            sendEventToJS(callbackType, data)
        }
    }

    fun startSendingLocation() {
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                println("myHandler: here!")
                if (sendGPSUpdates) {
                    sendEventToJS(Constants.GPS_LOCATION_CALLBACK, "{lat: 27.3187249, lng: -82.5339287}")
                }
                handler.postDelayed(this, 200)
            }
        }, 200)
    }

    /**
     * Sends the stored "trace_id" preference as {"traceId": ...}. The value is an empty string
     * when none has been saved.
     */
    private fun sendTraceId() {
        val traceID =
            PrefUtils.with(mContext!!, Constants.PREF_NAME, Context.MODE_PRIVATE).getString("trace_id", "")
        val traceIDObj = JSONObject()
        traceIDObj.put("traceId", traceID)
        if (isJSReady && isJSEventsEnabled) {
            sendEventToJS(Constants.CALLBACK_TRACE_ID, traceIDObj.toString())
        }
    }

    /**
     * Switches to indoor tracking. It ensures the IA and transition services run and stops
     * indoor/outdoor beacon scanning, which is only needed outside buildings.
     */
    fun insideBuildingServices() {
        if (!Utility.isMyServiceRunning(mContext!!, IAService::class.java)) {
            startIALocationService()
        }
        if (Utility.isMyServiceRunning(mContext!!, IndoorOutdoorBeaconScanningService::class.java)) {
            stopIOBeaconScanningService()
        }
        if (!Utility.isMyServiceRunning(mContext!!, IndoorOutdoorTransitionService::class.java)) {
            startIOService()
        }
    }

    /**
     * Local broadcasts only, matching how the services report. The system receivers are registered
     * separately in onCreate.
     */
    fun registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
            servicesUpdatesReceiver,
            IntentFilter(Constants.INTENT_ACTION))
    }

    fun unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(servicesUpdatesReceiver)
    }

    private var isJSEventsEnabled = true
    private var debugLoc = 1
    private var arrivalGeofence: Geofence? = null
    private var arrivalNotificationClient: GeofencingClient? = null
    private var arrivalNotificationPendingIntent: PendingIntent? = null
    /**
     * Starts the GPS service in low-power mode before the bridge exists. Capacitor's init creates
     * the bridge, so bridge.webView can only be used after init with the plugin list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startLocationService(true)
        // The deep link is held until the page is ready. sendDeepLinkDataToWeb clears it only
        // after it has been sent.
        deepLinkData = intent.data
        gson = GsonBuilder().setLenient().create()

        if (intent.getStringExtra("screenType") != null) {
            screenName = intent.getStringExtra("screenType")!!
        }

        Utility.showLog("deepLinkData", "uri is $deepLinkData")
        // mContext is assigned only here. Methods that use mContext!! throw if they run before
        // onCreate reaches this line.
        mContext = this
        arrivalNotificationClient = LocationServices.getGeofencingClient(this)

        // Asks GpsUtils to turn GPS on. The reported state is stored in isGPS.
        isGPSEnabled()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //called on runtime
            requestRunTimePermissions()
        }

        init(savedInstanceState, PluginList().apply { add(CustomNativePlugin::class.java) })

        // The page reaches this activity's public methods through the JavaScript object named
        // "androidCallback".
        bridge.webView.addJavascriptInterface(JSInterface(this), "androidCallback")
        // A stored map version means native data was initialized in an earlier run, so it is
        // loaded again without deleting the native cache.
        mapVersion =
            PrefUtils.with(mContext!!, Constants.PREF_NAME, Context.MODE_PRIVATE).getString(Constants.PREF_CPP_INIT, "")
        Utility.showLog("cppPref", mapVersion!!)
        if (mapVersion!!.length > 0) {
            InitializeCppDataTask(
                false,
                Utility.getApiKeyFromMetaData(mContext)
            ).execute()
        }
        // Registered once here, as onDestroy unregisters them once.
        registerReceiver()
        registerReceiver(
            blueToothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        registerReceiver(
            gpsReceiver, IntentFilter(
                LocationManager.PROVIDERS_CHANGED_ACTION
            )
        )
        registerReceiver(wifiStateChangedReceiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
    }

    /**
     * Wraps the URI as {"detail": uri} and sends it 500 ms later. If the page is not ready by
     * then, the deep link is kept, and passDataToWebApp sends it when the page reports ready.
     */
    private fun sendDeepLinkDataToWeb() {
        val dataObj = JSONObject()
        try {
            dataObj.put("detail", deepLinkData.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Handler().postDelayed({
            Utility.showLog("deeplinkdata", "data is " + dataObj.toString())
            if (isJSReady && isJSEventsEnabled) {
                sendEventToJS(Constants.DEEP_LINK_CALLBACK, dataObj.toString())
                deepLinkData = null
            }
        }, 500)
    }

    private fun initIAResources() {
        try {
            mIALocationManager = IALocationManager.create(applicationContext)
            mIALocationManager!!.registerRegionListener(this)
            mIALocationManager!!.requestLocationUpdates(IALocationRequest.create(), this)
            mIALocationManager!!.registerOrientationListener(
                IAOrientationRequest(5.0, 5.0),
                this
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles positions only when they carry a region with a floor plan. It converts the position
     * to floor-plan pixels, marks dead zones from the bitmask, checks local geofences and sends
     * the position to the page.
     */
    override fun onLocationChanged(iaLocation: IALocation) {
        try {
            if (iaLocation.region != null) {
                val floorPlan = iaLocation.region.floorPlan
                if (floorPlan != null) {
                    val inputPoint = IALatLng(iaLocation.latitude, iaLocation.longitude)
                    val p = floorPlan.coordinateToPoint(inputPoint)
                    // The position counts as a dead zone unless a bitmask exists, the point lies
                    // inside it, and its pixel is neither pure black nor pure white.
                    var isDeadZone = true

                    if (floorBitmask != null) {
                        // Pixel coordinates are scaled down to the decoded bitmask. With
                        // resizeScale 8, the point (2300, 1200) reads bitmask pixel (287, 150),
                        // which must be below the image width and height.
                        if (p.x.toInt() / resizeScale < floorBitmask!!.width
                            && p.y.toInt() / resizeScale < floorBitmask!!.height
                            && p.x.toInt() >= 0 && p.y.toInt() >= 0
                        ) {
                            val destPixel = floorBitmask!!.getPixel(
                                p.x.toInt() / resizeScale,
                                p.y.toInt() / resizeScale
                            )
                            if (destPixel != Color.BLACK && destPixel != Color.WHITE) {
                                isDeadZone = false
                            }
                        }
                    }

                    // Pixel mode sends the floor-plan point. Lat/lng mode sends the raw
                    // coordinate. Both carry the same dead-zone flag.
                    if (usePointForDirections) {
                        strIALocation = gson!!.toJson(
                            IALocationLatLng(
                                p,
                                isDeadZone
                            )
                        )
                    } else {
                        strIALocation = gson!!.toJson(
                            IALocationLatLng(
                                inputPoint,
                                isDeadZone
                            )
                        )
                    }

                    // Geofences are tested in floor-plan pixel units, so their x, y and radius
                    // must use the same scale as the point.
                    if (localNotificationList != null) {
                        checkForLocalNotification(localNotificationList!!, p)
                    }
                    Utility.showLog("onLocationChanged", p.x.toString() + " : " + p.y)
                    Utility.showLog(
                        "onLocationChanged",
                        iaLocation.latitude.toString() + " :lng " + iaLocation.longitude
                    )
                    sendEventToJS(Constants.IA_LOCATION_CALLBACK, strIALocation)
                }
            }
        } catch (e: NullPointerException) {
            // Only a NullPointerException is caught here. Any other exception propagates to the
            // caller.
            e.printStackTrace()
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
        Utility.showLog("iaRegion", "onStatusChanged")
    }

    /**
     * Only floor-plan regions are handled, and only once the page is ready. The region's floor
     * plan becomes mFloorPlan for later lat/lng conversions.
     */
    override fun onEnterRegion(region: IARegion) {
        println("onEnter")
        Utility.showLog("iaRegion", region.toString())
        if (region.type == IARegion.TYPE_FLOOR_PLAN && isJSReady) {
            Utility.showLog("iaRegion", gson!!.toJson(DataModel(region.id)))
            mFloorPlan = region.floorPlan
            sendEventToJS(
                Constants.IA_ON_ENTER_REGION_CALLBACK,
                gson!!.toJson(DataModel(region.id))
            )
        }
    }

    override fun onExitRegion(region: IARegion) {
    }

    /**
     * The launch intent's screenType extra selects a screen for the page. With "QuickLinkId" the
     * intent must also carry a quickLink extra, or the !! throws.
     */
    private fun sendScreenToBeDisplayed() {
        if (screenName.length ==0) {
            return
        }

        val res = JSONObject()
        res.put("screenType", screenName)

        if (screenName.equals("QuickLinkId", ignoreCase = true)) {
            val quickLink = intent.getStringExtra("quickLink")!!
            res.put("quickLink", quickLink)
        }

        Utility.showLog("sendScreenToBeDisplayed", res.toString())
        sendEventToJS(Constants.NAVIGATE_TO_SCREEN, res.toString())
    }

    /**
     * Both callback values are forwarded as JSON to the page.
     */
    override fun onHeadingChanged(l: Long, v: Double) {
        val res = JSONObject()
        println("onHeadingss")
        try {
            res.put("detail", v)
            res.put("heading", l)
            Utility.showLog("callbackOnHeadingChnged", res.toString())
            sendEventToJS(Constants.IA_ON_HEADING_CHANGED_CALLBACK, res.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOrientationChange(l: Long, floats: DoubleArray) {
    }

    /**
     * Parsing and the native call happen in GetSPCDataTask. The input must be non-null, and the
     * result arrives at the page as DIRECTIONS_DATA.
     */
    fun calculateSPCFromCPP(jsonStrFrmTo: String?) {
        try {
            GetSPCDataTask("calculateSPCFromCPP", jsonStrFrmTo!!).execute()
        } catch (e: JSONException) {
            Utility.showLog("Error", e.toString())
        }
    }

    /**
     * Uses clientApiKey when it is non-empty. Otherwise it uses the key from the manifest
     * metadata, and the !! throws if that is also missing.
     */
    val apiKey: String
        get() {
            return if (clientApiKey != null && clientApiKey!!.length != 0) {
                clientApiKey!!
            } else {
                Utility.getApiKeyFromMetaData(mContext)!!
            }
        }

    /**
     * Both this method and passDirectionsWithQLToWebApp send routes under the same DIRECTIONS_DATA
     * event.
     */
    fun passDirectionsToWebApp(cppDirection: String) {
        Utility.showLog("directionsdata", "directions data is $cppDirection")
        sendEventToJS(Constants.DIRECTIONS_DATA, cppDirection)
    }

    fun getDirectionWithXY(jsonStrQl: String?) {
        try {
            Utility.showLog("getDirectionWithXY", jsonStrQl.toString())
            GetSPCDataTask("getDirectionWithXY", jsonStrQl!!).execute()
        } catch (e: JSONException) {
            Utility.showLog("Error", e.toString())
        }
    }

    fun getDirectionWithQLTOXY(jsonStrQl: String?) {
        try {
            GetSPCDataTask("getDirectionWithQLTOXY", jsonStrQl!!).execute()
        } catch (e: JSONException) {
            Utility.showLog("Error", e.toString())
        }
    }

    fun getDirectionWithLatLng(jsonStrQl: String?) {
        try {
            Utility.showLog("getDirectionWithXY", jsonStrQl.toString())
            GetSPCDataTask("getDirectionWithLatLng", jsonStrQl!!).execute()
        } catch (e: JSONException) {
            Utility.showLog("Error", e.toString())
        }
    }

    fun passDirectionsWithQLToWebApp(cppDirection: String) {
        Utility.showLog("callbackGetDire", "directions data is $cppDirection")
        sendEventToJS(Constants.DIRECTIONS_DATA, cppDirection)
    }

    /**
     * Sends the manifest metadata key as {"detail": key}. clientApiKey is not consulted here.
     */
    fun passAPIKeyToWebApp() {
        val apiKey = Utility.getApiKeyFromMetaData(mContext)
        sendEventToJS("callbackAPIKEY", JSONObject().put("detail", apiKey).toString())
    }

    /**
     * Without background location permission, a saved arrival notification is handed to a
     * foreground GPSLocationService each time the app resumes. The earlier location service is
     * stopped first, so only the arrival-tracking instance runs.
     */
    override fun onResume() {
        super.onResume()
        Utility.showLog("onResume", "start location service")
        Constants.isAppInForeGround = true
        val pushNotificationData: String? =
            PrefUtils.with(mContext!!, Constants.PREF_NAME, Context.MODE_PRIVATE)
                .getString("arrival_notification", "")
        if (!Utility.checkBackgroundLocationPermissionStatus(this.mContext)) {
            if (!pushNotificationData.isNullOrEmpty()) {
                stopLocationService()
                Utility.showLog("arrivalnot", "start location service")
                val intent = Intent(this.mContext, GPSLocationService::class.java)
                intent.putExtra("arrival_notification_data", pushNotificationData)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            }
        }
        sendDarkModeInfo();
    }

    /**
     * Stops the indoor/outdoor and IA services and unregisters the local receiver and the three
     * system receivers that onCreate registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        Constants.isAppInForeGround = false
        stopIOService()
        stopIALocationService()
        unregisterReceiver()
        unregisterReceiver(blueToothReceiver)
        unregisterReceiver(gpsReceiver)
        unregisterReceiver(wifiStateChangedReceiver)
    }

    /**
     * The page calls this once it is loaded. From this point sendEventToJS delivers events, and
     * any pending theme, settings, deep link, target screen and arrival data are sent in that
     * order.
     */
    fun passDataToWebApp(data: String): Boolean {
        Utility.showLog("passDataToWebApp", "passDataToWebApp")
        try {
            val dataObj = JSONObject(data)
            val type = dataObj.getString("type")
            if (type.equals("latLng", ignoreCase = true)) {
                usePointForDirections = false
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The page is marked ready even when its JSON is malformed or lacks "type". In that case
        // the output mode stays at pixel points.
        isJSReady = true
        sendDarkModeInfo()
        sendNativeSettingsEvent()
        if (deepLinkData != null) {
            sendDeepLinkDataToWeb()
        }
        sendScreenToBeDisplayed()
        if(arrivalNotificationData!!.length!=0){
            sendEventToJS(Constants.NOTIFICATION_DATA_CALLBACK, arrivalNotificationData!!)
        }
        return isJSReady
    }

    /**
     * Applies portal parameters. With the polygons flag it rebuilds the shared campus and building
     * polygons and ensures the transition service runs. With the mobappconfig flag it keeps the
     * mobile configs, initializes Estimote, and allows the IA service to start. Missing fields
     * throw, and the exception is caught below.
     */
    fun portalData(jsonPortalParameter: String?) {
            try {
                val data = gson!!.fromJson<PortalParamData>(
                    jsonPortalParameter,
                    PortalParamData::class.java
                )
                if (data != null && (data.polygons)!!
                ) {
                    // Both polygons are cleared first, so an empty campus string or an empty
                    // building list leaves null, not polygons from an earlier call.
                    Constants.polyLocCampus =
                        null
                    Constants.polyLocBuilding =
                        null
                    val dataCampus: String =
                        data.data?.portalParamDictionary?.mobappconfigs?.campusPolygon!!
                    Utility.showLog("dataCampus", dataCampus)
                    if (dataCampus.length > 0) {
                        Constants.polyLocCampus =
                            UtilityTransition.convertStringCoordsToLatLng(
                                dataCampus
                            )
                    }
                    val campusBoundaryList: ArrayList<ArrayList<LatLng>> =
                        ArrayList<ArrayList<LatLng>>()
                    val dataBuildingPolygons = data.data?.buildingPolygons
                    Utility.showLog("dataBuilding", dataBuildingPolygons!!.toString())

                    for (campusData in dataBuildingPolygons) {
                        val building: ArrayList<LatLng>? =
                            UtilityTransition.convertStringCoordsToLatLng(campusData)
                        if (building != null) {
                            campusBoundaryList.add(building)
                        }
                    }
                    // Building strings that fail conversion are skipped. If none convert,
                    // polyLocBuilding stays null.
                    if (!campusBoundaryList.isEmpty()) {
                        Constants.polyLocBuilding = campusBoundaryList
                    }
                    if (!Utility.isMyServiceRunning(
                            mContext!!,
                            IndoorOutdoorTransitionService::class.java
                        )
                    ) {
                        startIOService()
                    }
                }
                // Once the configs are applied, isPortalDataAvailable lets startIALocationService
                // and restartIAService run.
                if (data!!.mobappconfig!!) {
                    this.mobileConfigs =
                        data.data?.portalParamDictionary?.mobappconfigs
                    EstimoteSDK.initialize(
                        mContext,
                        this.mobileConfigs?.estimoteAppId,
                        this.mobileConfigs?.estimoteApptoken
                    )
                    isPortalDataAvailable = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    /**
     * Routes between two floor points given as {"from": {floorId, pointX, pointY}, "to": {...}}. A
     * missing endpoint throws, and GetSPCDataTask turns that into an empty response.
     */
    fun calculateXYtoXY(apiKey: String, jsonStrFrmTo: String): String {
        val model = gson!!.fromJson<XyToXyModel>(jsonStrFrmTo, XyToXyModel::class.java)
        return CalculateSPCPtoP(
            model.from!!.floorId,
            model.from!!.pointX,
            model.from!!.pointY,
            model.to!!.floorId,
            model.to!!.pointX,
            model.to!!.pointY,
            apiKey
        )
    }

    /**
     * Routes from a quick link to a floor point. The target floorId is parsed with
     * Integer.valueOf, and its coordinates are narrowed to Float.
     */
    fun calculateQLtoXY(apiKey: String, jsonStrFrmTo: String): String {
        val model = gson!!.fromJson<QLTOXYModel>(jsonStrFrmTo, QLTOXYModel::class.java)
        return calculateSPCQLToXYF(
            model.from!!,
            Integer.valueOf(model.to!!.floorId),
            model.to!!.pointX!!.toFloat(),
            model.to!!.pointY!!.toFloat(),
            apiKey
        )
    }

    /**
     * Treats pointX as latitude and pointY as longitude. It converts them to pixels with
     * mFloorPlan, then routes from that point to the given quick link on floorId.
     */
    fun directionWithLatLng(apiKey: String, jsonObject: JSONObject): String {
        val p = mFloorPlan!!.coordinateToPoint(
            IALatLng(
                jsonObject.getString("pointX").toDouble(),
                jsonObject.getString("pointY").toDouble()
            )
        )
        return calculateSPCXYF(
            jsonObject.getString("floorId").toInt(),
            p.x,
            p.y,
            jsonObject.getString("quickLink"),
            apiKey
        )
    }

    /**
     * Produces {"status": value}, which InitializeCppDataTask sends as CPP_INITIALIZATION_DONE.
     */
    fun getJSONString(dataStatus: String): String {
        val res = JSONObject()
        try {
            res.put("status", dataStatus)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return res.toString()
    }

    /**
     * Asks for fine location under MY_PERMISSIONS_REQUEST. The result arrives in
     * onRequestPermissionsResult.
     */
    private fun requestRunTimePermissions() {
        try {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    MY_PERMISSIONS_REQUEST
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    MY_PERMISSIONS_REQUEST
                )
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Checks the current permission state with hasPermissions, not only grantResults. On API
     * levels above Q, if background location is still missing, it shows the explanatory dialog.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {
                try {
                    if ((grantResults.isNotEmpty() && hasPermissions(
                            this,
                            *PERMISSIONS
                        ))
                    ) {
                        Utility.showLog("permissions", "Permission granted")
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            if (!Utility.checkBackgroundLocationPermissionStatus(mContext)) {
                                requestBackgroundLocationAccess()
                            }
                        }
                    }
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Explains background location before asking for it. When the system no longer offers the
     * rationale, the user is told to grant it in app settings instead.
     */
    private fun requestBackgroundLocationAccess() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder
            .setTitle("Allow \"" + getString(R.string.app_name) + "\" to always use your location in the background?")
            .setMessage(
                "To notify when you arrive at the venue and save a parking spot, \"" + getString(
                    R.string.app_name
                ) + "\" needs to receive your location in the background."
            )
            .setPositiveButton(R.string.allow,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            requestPermissions(
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                11000
                            )
                        } else {
                            Toast.makeText(
                                mContext,
                                "Please allow this permission by going into app settings.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
            .setNegativeButton(R.string.dont_allow, BackgroundAccessDialogListener)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * GpsUtils reports asynchronously, so isGPS is only valid after its listener has run.
     */
    private fun isGPSEnabled() {
        GpsUtils(this).turnGPSOn(object : GpsUtils.onGpsListener {
            override fun gpsStatus(isGPSEnable: Boolean) {
                isGPS = isGPSEnable
            }
        })
    }


    /**
     * Returns false as soon as one permission is not granted. A null context skips all checks and
     * yields true.
     */
    fun hasPermissions(context: Context?, vararg permissions: String?): Boolean {
        if (context != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission!!
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }


    fun checkStatus(): Boolean {
        return true
    }

    /**
     * Sends the current init status as {"status": ...}, so the page can ask while native
     * initialization is still running.
     */
    fun cppStatus() {
        val dataObj = JSONObject()
        dataObj.put("status", cppInitTaskStatus)
        sendEventToJS(Constants.CPP_INITIALIZATION_STATUS, dataObj.toString())
    }

    /**
     * Builds a plain string, not JSON. Status "OK" gives "{STATUS:OK}".
     */
    fun getStatus(status: String): String {
        return "{STATUS:$status}"
    }

    /**
     * Takes {"data": ..., "mapVersion": ...}. It stores both, then reinitializes the native
     * library with its cache deleted. mapVersion is written to preferences when the task finishes.
     */
    fun initializeCpp(jsonDataForCpp: String?) {
        val dataObj = JSONObject(jsonDataForCpp)
        cppJsonData = dataObj.getString("data")
        mapVersion = dataObj.getString("mapVersion")
        Utility.showLog("CPP", mapVersion!!)
        Utility.showLog("CPP DATA", cppJsonData!!)
        InitializeCppDataTask(
            true,
            Utility.getApiKeyFromMetaData(mContext)
        ).execute()
    }

    /**
     * Re-runs initialization with cache deletion on the data already in cppJsonData. It prefers
     * clientApiKey over the metadata key.
     */
    fun updateCppData() {
        var apiKey: String? = Utility.getApiKeyFromMetaData(mContext)
        if (clientApiKey != null && clientApiKey!!.length != 0) {
            apiKey = clientApiKey
        }
        InitializeCppDataTask(
            true,
            apiKey
        ).execute()
    }

    fun getFloorPlanObj(floorplanObj: String) {
        try {
            Utility.showLog("pointxy", "x : $floorplanObj")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getLatLngToPnt(locationObj: String?) {
        if (mFloorPlan != null) {
            try {
                val dataObj = JSONObject(locationObj)
                val p = mFloorPlan!!.coordinateToPoint(
                    IALatLng(
                        dataObj.getString("lat").toDouble(),
                        dataObj.getString("lon").toDouble()
                    )
                )
                Utility.showLog("pointxy", "x : " + p.x + " y : " + p.y)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each call replaces locationServiceIntent. From Android O the service must be started as a
     * foreground service. isLowPower is true at startup and false for parking validation.
     */
    fun startLocationService(isLowPower: Boolean): Boolean {
        locationServiceIntent = Intent(this, GPSLocationService::class.java)
        locationServiceIntent!!.putExtra("isOnlyLocationUpdates", true)
        locationServiceIntent!!.putExtra("isLowPower", isLowPower)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(locationServiceIntent)
        } else {
            startService(locationServiceIntent)
        }
        Utility.showLog("startLocationService", "start service")
        return true
    }

    /**
     * Stops the service through the intent of the last start. Without one it does nothing.
     */
    fun stopLocationService(): Boolean {
        if (locationServiceIntent != null) {
            stopService(locationServiceIntent)
        }
        return true
    }

    /**
     * Each call builds a new intent with bounding-box detection enabled. stopIOService uses
     * whichever intent was stored last.
     */
    fun startIOService(): Boolean {
        indoorOutDetectionService = Intent(this, IndoorOutdoorTransitionService::class.java)
        indoorOutDetectionService!!.putExtra("isBoundingBoxDetection", true)
        startService(indoorOutDetectionService)
        Utility.showLog("startIOService", "start service")
        return true
    }

    fun stopIOService(): Boolean {
        if (indoorOutDetectionService != null) {
            stopService(indoorOutDetectionService)
        }
        return true
    }

    /**
     * Passes the beacon-to-floor mapping from the native library as the "mapFloorBeacon" extra.
     */
    fun startIOBeaconScanningService(): Boolean {
        indoorOutBeaconScanningService =
            Intent(this, IndoorOutdoorBeaconScanningService::class.java)
        indoorOutBeaconScanningService!!.putExtra("mapFloorBeacon", mapFloorBeacon())
        startService(indoorOutBeaconScanningService)
        Utility.showLog("startIOBeaconService", "start beacon service")
        return true
    }

    fun stopIOBeaconScanningService(): Boolean {
        if (indoorOutBeaconScanningService != null) {
            stopService(indoorOutBeaconScanningService)
        }
        return true
    }

    /**
     * Returns false and starts nothing until portal data is available. The API key and secret are
     * added only when mobile configs exist.
     */
    fun startIALocationService(): Boolean {
        if (isPortalDataAvailable) {
            this.iaLocationServiceIntent = Intent(this, IAService::class.java)
            if (this.mobileConfigs != null) {
                iaLocationServiceIntent!!.putExtra(
                    "apiKey",
                    mobileConfigs!!.alriRexApiKey
                )
                iaLocationServiceIntent!!.putExtra(
                    "apiSecret",
                    mobileConfigs!!.alriRexApiSecret
                )
            }
            startService(iaLocationServiceIntent)
            return true
        }
        return false
    }

    fun stopIALocationService(): Boolean {
        try {
            if (iaLocationServiceIntent != null) {
                stopService(iaLocationServiceIntent!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * A running beacon service is stopped first when its intent is known. The beacon mapping is
     * saved to preferences as "beacon_data" before the service starts.
     */
    fun startBeaconService() {
        if (Utility.isMyServiceRunning(mContext!!, BeaconScanningService::class.java)) {
            if (beaconServiceIntent != null) stopBeaconService()
        }
        Utility.showLog("beaconservice", "start service method called")
        beaconServiceIntent = Intent(this, BeaconScanningService::class.java)
        val data: String = mapFloorBeacon()
        PrefUtils.with(mContext!!, Constants.PREF_NAME, Context.MODE_PRIVATE)
            .save("beacon_data", data)
        startService(beaconServiceIntent)
        startService(beaconServiceIntent)
    }

    /**
     * Needs a prior startBeaconService call. Otherwise beaconServiceIntent is null and the !!
     * throws.
     */
    fun stopBeaconService() {
        stopService(beaconServiceIntent!!)
    }

    /**
     * Requests activity updates every 1000 ms, delivered as broadcasts to
     * ActivityRecognitionReceiver through a PendingIntent with request code 0.
     */
    fun startUserActivityService() {
        val pendingIntent = PendingIntent.getBroadcast(
            this, 0, Intent(this, ActivityRecognitionReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val task = ActivityRecognition.getClient(mContext!!)
            .requestActivityUpdates(1000, pendingIntent)
        task.addOnSuccessListener(UserActivityAddedListener)
        task.addOnFailureListener(UserActivityFailureListener)
    }

    /**
     * Builds a PendingIntent with the same receiver and request code 0, so it matches the one used
     * for registration and the updates can be removed.
     */
    fun stopUserActivityService() {
        val intent = Intent(mContext, ActivityRecognitionReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            mContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val task = ActivityRecognition.getClient(mContext!!).removeActivityUpdates(
            pendingIntent
        )
        task.addOnSuccessListener(PendingIntentCancelListener(pendingIntent))
        task.addOnFailureListener(StopFailureLogListener)
    }

    /**
     * Location provider changes resend the wifi, location and Bluetooth state to the page.
     */
    private val gpsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                sendNativeSettingsEvent()
            }
        }
    }
    /**
     * Only the final ON and OFF Bluetooth states trigger an update. Transitional states are
     * ignored.
     */
    private val blueToothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_OFF -> {
                        //  turn off
                        sendNativeSettingsEvent()
                    }

                    BluetoothAdapter.STATE_ON -> {
                        //  turn on
                        sendNativeSettingsEvent()
                    }
                }
            }
        }
    }
    /**
     * Only the final ENABLED and DISABLED wifi states trigger an update. Enabling, disabling and
     * unknown states are ignored.
     */
    private val wifiStateChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                WifiManager.WIFI_STATE_ENABLED -> {
                    //    wifi is enabled
                    sendNativeSettingsEvent()
                }

                WifiManager.WIFI_STATE_DISABLED -> {
                    //    wifi is disabled
                    sendNativeSettingsEvent()
                }
            }
        }
    }

    /**
     * With INITIAL_TRIGGER_ENTER the geofence fires at once if the device is already inside when
     * it is added. Returns null if arrivalGeofence could not be built.
     */
    private fun getGeofencingRequest(): GeofencingRequest? {
        try {
            val builder = GeofencingRequest.Builder()
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            builder.addGeofence(arrivalGeofence)
            return builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The first PendingIntent is cached and reused. Later calls return it unchanged, whatever data
     * they pass, so it keeps the arrival data from its first creation.
     */
    private fun getArrivalNotificationPendingIntent(data: String?): PendingIntent? {
        if (arrivalNotificationPendingIntent != null) {
            return arrivalNotificationPendingIntent
        }
        val intent = Intent(this, ArrivalNotificationReceiver::class.java)
        intent.putExtra("arrival_notification_data", data)
        arrivalNotificationPendingIntent = PendingIntent.getBroadcast(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        return arrivalNotificationPendingIntent
    }

    /**
     * Builds the arrival geofence from the JSON and adds it with a broadcast to
     * ArrivalNotificationReceiver. Without fine location it requests permission and returns
     * without adding the geofence.
     */
    fun registerGeofence(data: String?) {
        try {
            // The raw JSON is stored before parsing, so passDataToWebApp can still send it to the
            // page.
            arrivalNotificationData = data
            val arrivalNotificationData: ArrivalNotificationData = gson!!.fromJson(
                data,
                ArrivalNotificationData::class.java
            )
            createGeofence(arrivalNotificationData)
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestRunTimePermissions()
                return
            }
            arrivalNotificationClient!!.addGeofences(
                getGeofencingRequest(),
                getArrivalNotificationPendingIntent(data)
            )
                .addOnSuccessListener(this, object : OnSuccessListener<Void?> {
                    // The arrival data is saved as "arrival_notification" whether the geofence is
                    // added or not. onResume reads it to restart arrival tracking.
                    override fun onSuccess(aVoid: Void?) {
                        PrefUtils.with(
                            mContext!!,
                            Constants.PREF_NAME,
                            Context.MODE_PRIVATE
                        )
                            .save("arrival_notification", data!!)
                        Utility.showLog("geofence", "geofence added")
                    }
                })
                .addOnFailureListener(this, object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        PrefUtils.with(
                            mContext!!,
                            Constants.PREF_NAME,
                            Context.MODE_PRIVATE
                        )
                            .save("arrival_notification", data!!)
                        Utility.showLog("geofence", e.message + "")
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removal uses the cached PendingIntent. If none exists, a new one with the same receiver and
     * request code is created for the removal.
     */
    fun unRegisterGeofence() {
        try {
            arrivalNotificationClient!!.removeGeofences(
                getArrivalNotificationPendingIntent(
                    ""
                )
            )
                .addOnSuccessListener(this, GeofenceRemovedListener())
                .addOnFailureListener(this, GeofenceRemoveFailureListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Centres a circular enter-only geofence on the map centre. Any missing coordinate throws and
     * leaves arrivalGeofence unchanged.
     */
    private fun createGeofence(arrivalNotificationData: ArrivalNotificationData?) {
        try {
            Utility.showLog("geofence", "create geofence")

            val mapCenterLoc = Location("")
            mapCenterLoc.setLatitude(arrivalNotificationData!!.mapCenter!!.lat!!)
            mapCenterLoc.setLongitude(arrivalNotificationData.mapCenter!!.lng!!)
            val mapNorthEastLoc = Location("")
            mapNorthEastLoc.latitude = arrivalNotificationData.mapNorthEast!!.lat!!
            mapNorthEastLoc.longitude = arrivalNotificationData.mapNorthEast!!.lng!!
            // The radius is the distance from the map centre to the north-east corner, so the
            // circle reaches the map's corner. A corner 800 m away gives an 800 m radius.
            val distance: Float = mapCenterLoc.distanceTo(mapNorthEastLoc)
            arrivalGeofence = Geofence.Builder()
                .setRequestId("wayfinder_arrival_notification")
                .setCircularRegion(
                    (arrivalNotificationData.mapCenter!!.lat)!!,
                    (arrivalNotificationData.mapCenter!!.lng)!!,
                    distance
                )
                .setExpirationDuration(Constants.GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Treats "pointX" as latitude and "pointY" as longitude. When mFloorPlan is null, a floor plan
     * built from the constant values below is stored and kept for later calls.
     */
    fun convertGPSCoordinatesToPoint(locationData: String) {
        if (mFloorPlan == null) {
            val corners =
                doubleArrayOf(0.0, -7.798437001456978E-7, 41.082672607718024, 1.0306549524029685E-6, 2.8018654704828146E-11, -81.50274732708579)
            val bitmapMatrix =
                doubleArrayOf(34.85992244466878, 9.702568232641811E5, 7.907716457010056E7, -1.2823082366545638E6, 0.0, 5.268064946865965E7)
            mFloorPlan = IAFloorPlan(
                "927338a6-96bc-482d-891e-de494f816cea",
                "Third Floor",
                "https://iafloorplanimages.azureedge.net/1fe981a6-8460-422f-8cb6-154126edd03a",
                4600,
                5540,
                0,
                corners,
                bitmapMatrix
            )
        }
        val dataObj = JSONObject(locationData)
        val p = mFloorPlan!!.coordinateToPoint(
            IALatLng(
                dataObj.getString("pointX").toDouble(),
                dataObj.getString("pointY").toDouble()
            )
        )
        // No bitmask lookup is done here, so the position is always sent as not in a dead zone.
        strIALocation = gson!!.toJson(IALocationLatLng(p, false))
        sendEventToJS(Constants.IA_LOCATION_CALLBACK, strIALocation)
    }

    /**
     * Tests the point against each geofence by Euclidean distance in pixels. The first geofence
     * that contains it and is valid now sends a local notification and returns true. If none
     * matches and one was active, a dismiss event is sent.
     */
    fun checkForLocalNotification(floorGeofences: List<FloorGeofence>, currentPointF: PointF): Boolean {
        // check for the transition
        try {
            if (floorGeofences.size > 0) {
                for (geofence in floorGeofences) {
                    val x = currentPointF.x - geofence.x!!.toFloat()
                    val y = currentPointF.y - geofence.y!!.toFloat()
                    // A point at (130, 140) and a geofence at (100, 100) give dx 30 and dy 40, so
                    // the distance is 50. A radius of 50 or more counts as inside.
                    val distance = sqrt((x * x + y * y).toDouble()).toFloat()
                    if (distance <= geofence.radius!!.toFloat()) {
                        //check time interval and timing
                        if (isValidForLocalNotification(
                                geofence
                            ) && isJSReady
                        ) {
                            isAnyLocalNotificationActive = true
                            sendEventToJS(
                                Constants.LOCAL_NOTIFICATION_CALLBACK,
                                gson!!.toJson(geofence)
                            )
                            return true
                        }
                    }
                }
                // Reached when no geofence matched, including when the only containing one is
                // outside its schedule, so an active notification is dismissed.
                if (isAnyLocalNotificationActive) {
                    isAnyLocalNotificationActive = false
                    val res = JSONObject()
                    res.put("dismissNotification", true)
                    sendEventToJS(
                        Constants.DISMISS_LOCAL_NOTIFICATION_CALLBACK,
                        res.toString()
                    )
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Decides whether a geofence is scheduled now. With both dates set, today must fall in the
     * inclusive date range and match a visible day and time window. Without dates, only the day
     * and time window count. Parse errors and missing fields return false.
     */
    private fun isValidForLocalNotification(floorGeofence: FloorGeofence): Boolean {
        try {
            if (!(floorGeofence.startDate == null || floorGeofence.endDate == null)) { // check with date
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val calendar = Calendar.getInstance()
                calendar.clear(Calendar.HOUR_OF_DAY)
                calendar.clear(Calendar.AM_PM)
                calendar.clear(Calendar.MINUTE)
                calendar.clear(Calendar.SECOND)
                calendar.clear(Calendar.MILLISECOND)
                calendar.clear(Calendar.ZONE_OFFSET)
                // Dates are compared by calendar day only, because each one is formatted to
                // yyyy-MM-dd and parsed back.
                val currentDate =
                    format.parse(format.format(calendar.time))
                val startDate = format.parse(
                    floorGeofence.startDate
                )
                val endDate =
                    format.parse(floorGeofence.endDate)
                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                val currentDate2 = dateFormat.parse(dateFormat.format(currentDate))
                val startDate2 = dateFormat.parse(dateFormat.format(startDate))
                val endDate2 = dateFormat.parse(dateFormat.format(endDate))
                if ((currentDate2 == startDate2 || currentDate2.after(startDate2)) &&
                    (currentDate2 == endDate2 || currentDate2.before(endDate2))
                ) {
                    val currentCalendar = Calendar.getInstance()
                    // Time of day is in minutes since midnight, so 14:30 gives 870. It is compared
                    // with startTime and endTime inclusively.
                    val currentTime = currentCalendar[Calendar.HOUR_OF_DAY] * 60 +
                            currentCalendar[Calendar.MINUTE]
                    val currentDay = currentCalendar[Calendar.DAY_OF_WEEK]
                    // Day numbers follow Calendar.DAY_OF_WEEK, so "1,7" matches Sunday and
                    // Saturday. A non-numeric entry throws and yields false.
                    val daysArray = floorGeofence.visibleDays!!.split(",").toTypedArray()
                    for (day in daysArray) {
                        if (day.toInt() == currentDay) {
                            if (currentTime >= floorGeofence.startTime!!) {
                                if (currentTime <= floorGeofence.endTime!!) {
                                    return true
                                }
                            }
                            // Only the first entry equal to today is tested. If the time is
                            // outside its window, the loop ends there.
                            break
                        }
                    }
                    // Inside the date range but on no visible day, or outside the time window. A
                    // date outside the range falls through to the final false.
                    return false
                }
            } else {
                val currentCalendar = Calendar.getInstance()
                val currentTime = currentCalendar[Calendar.HOUR_OF_DAY] * 60 +
                        currentCalendar[Calendar.MINUTE]
                val currentDay = currentCalendar[Calendar.DAY_OF_WEEK]
                // A start and end time of 0 mean the whole day. An empty or null visibleDays then
                // means every day.
                if (floorGeofence.startTime == 0 && floorGeofence.endTime == 0) {
                    if (floorGeofence.visibleDays == null ||
                        TextUtils.isEmpty(
                            floorGeofence.visibleDays
                        )
                    ) {
                        return true
                    }
                    val daysArray =
                        floorGeofence.visibleDays!!.split(",").toTypedArray()
                    for (day in daysArray) {
                        if (day.toInt() == currentDay) {
                            return true
                        }
                    }
                } else {
                    val daysArray: Array<String> =
                        floorGeofence.visibleDays!!.split(",").toTypedArray()
                    for (day in daysArray) {
                        if (day.toInt() == currentDay && currentTime >= floorGeofence.startTime!!
                            && currentTime <= floorGeofence.endTime!!
                        ) {
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Replaces the whole list with the parsed JSON array. Every later floor position is checked
     * against it.
     */
    fun setLocalNotificationData(localNotificationData: String) {
        Utility.showLog("setLocalNotificationData", localNotificationData)
        localNotificationList = gson!!.fromJson(
            localNotificationData,
            Array<FloorGeofence>::class.java
        ).asList()
    }

    /**
     * A new deep link is sent after the usual delay. Arrival data from a notification is only
     * stored here and reaches the page in passDataToWebApp.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Utility.showLog("onNewIntent", "onNewIntent called")
        if (intent?.data != null) {
            deepLinkData = intent.data
            sendDeepLinkDataToWeb()
        }
        if (intent!!.hasExtra("arrival_notification_data")) {
            arrivalNotificationData = intent.getStringExtra("arrival_notification_data")
            Utility.showLog("onNewIntent", "data is $arrivalNotificationData")
        }
    }

    /**
     * Sends the route between two floor points, as decoded by calculateXYtoXY, through
     * GetSPCDataTask.
     */
    fun getDirectionWithXYToXY(jsonStr: String?) {
        try {
            GetSPCDataTask("getDirectionWithXYToXY", jsonStr!!).execute()
        } catch (e: Exception) {
            Utility.showLog("Error", e.toString())
        }
    }

    /**
     * Stops and starts IAService, so it starts again with the current mobile configs. It does
     * nothing before portal data is available.
     */
    fun restartIAService() {
        try {
            if (isPortalDataAvailable) {
                stopIALocationService()
                startIALocationService()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The bitmask file named by "bitmaskName" must resolve inside the app storage folder.
     * Otherwise the earlier bitmask is kept.
     */
    fun setBitmaskImagePath(jsonData: String) {
        try {
            val dataObj = JSONObject(jsonData)
            val storagePath = Utility.getStoragePath(mContext!!).toString()
            val imgPath = storagePath + "/" + dataObj.get("bitmaskName")
            if (!isInsideFolder(storagePath, imgPath)) {
                return
            }
            floorBitmask =
                decodeFile(imgPath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Compares canonical paths, so ".." segments and links are resolved first. With base "/s", the
     * path "/s/../x.png" becomes "/x.png" and is rejected.
     */
    private fun isInsideFolder(base: String, path: String): Boolean {
        val basePath = File(base + "/").canonicalPath
        val targetPath = File(path).canonicalPath
        // A trailing separator is required, so a sibling such as "/s2/a.png" does not match base
        // "/s".
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }

    /**
     * Reads the image size first, then decodes with a power-of-two sample size that brings the
     * longer side down to 1000 pixels or less. Returns null if the file is missing or cannot be
     * decoded.
     */
    private fun decodeFile(imgPath: String): Bitmap? {
        val f = File(imgPath)
        var b: Bitmap? = null
        try {
            //Decode image size
            val o = BitmapFactory.Options()
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true
            var fis = FileInputStream(f)
            BitmapFactory.decodeStream(fis, null, o)
            fis.close()
            if (o.outHeight > 1000 || o.outWidth > 1000) {
                // For a longer side of 4600, ln(1000/4600) / ln(0.5) is about 2.2. The ceiling is
                // 3, so the scale is 8 and the decoded side is 575.
                resizeScale = 2.0.pow(
                    ceil(
                        ln(1000.0 / Math.max(o.outHeight, o.outWidth)) / ln(
                            0.5
                        )
                    )
                )
                    .toInt()
            }
            //Decode with inSampleSize
            val o2 = BitmapFactory.Options()
            o2.inSampleSize = resizeScale
            fis = FileInputStream(f)
            b = BitmapFactory.decodeStream(fis, null, o2)
            fis.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
        }
        return b
    }

    /**
     * True only when the current configuration's night bits say night mode is on.
     */
    private val isDarkModeOn: Boolean
        get() {
            return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

    /**
     * Matches the navigation bar colour and the light status and navigation bar flags to the
     * theme, then sends {"isDarkMode": ...}. It runs on configuration change, on resume and when
     * the page becomes ready.
     */
    fun sendDarkModeInfo() {
        val obj = JSONObject()
        val isDarkMode = isDarkModeOn
        Utility.showLog("isdarkmode", "value $isDarkMode")
        if (isDarkMode) {
            window.navigationBarColor = Color.parseColor("#000000")
            runOnUiThread(object : Runnable {
                override fun run() {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            })
        } else {
            window.navigationBarColor = Color.parseColor("#ffffff")
            runOnUiThread(object : Runnable {
                override fun run() {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            })
        }
        obj.put("isDarkMode", isDarkMode)
        sendEventToJS(Constants.IS_DARK_MODE, obj.toString())
    }

    /**
     * Sends the wifi, location and Bluetooth state together in one event. The three system
     * receivers call it on each change.
     */
    fun sendNativeSettingsEvent() {
        val obj = JSONObject()
        obj.put("wifi", Utility.getWifiState(mContext!!))
        obj.put("location", Utility.isGpsEnabled(mContext!!))
        obj.put("bluetooth", Utility.isBluetoothAvailable())
        Utility.showLog("APPSetting", obj.toString())
        sendEventToJS(Constants.APP_NATIVE_SETTINGS, obj.toString())
    }

    /**
     * Stops GPS forwarding to the page and starts battery reporting with the same beacon mapping
     * that the scanning services use.
     */
    fun startBeaconBatteryReporting(){
        sendGPSUpdates=false;
        beaconBatteryServiceIntent =
            Intent(this, BeaconBatteryReportingService::class.java)
        beaconBatteryServiceIntent!!.putExtra("mapFloorBeacon", mapFloorBeacon())
        startService(beaconBatteryServiceIntent)
    }


    /**
     * Takes the file name after the last "/" of "uri", so "a/b/map.zip" gives "map.zip". That file
     * is expected in the storage root and is unzipped there.
     */
    fun unzipFile(data: String?){
        val dataObj = JSONObject(data)
        val path=dataObj.getString("uri");
        val pos=path.lastIndexOf("/")+1;
        val name=path.substring(pos);
        Utility.showLog("zipfile","path is "+Uri.parse(path));
        if (!isInsideFolder(Utility.getStoragePath(mContext!!).toString(), Utility.getStoragePath(mContext!!).toString() + "/" + name)) {
            return
        }
        Utility.unzipFile(mContext!!,Utility.getStoragePath(mContext!!)+"/"+name,Utility.getStoragePath(mContext!!).toString()+"/",false);
        val jsonObj = JSONObject()
        jsonObj.put("unzip", "done")

        sendEventToJS("callbackZipUnzipped", jsonObj.toString())
    }

    /**
     * Turns GPS forwarding back on. startBeaconBatteryReporting must have run first, because the
     * !! throws otherwise.
     */
    fun stopBeaconBatteryReporting(){
        sendGPSUpdates=true;
        debugLoc =1;
        stopService(beaconBatteryServiceIntent!!);
    }

    private lateinit var parkingArray: JSONArray
    private var validateParking = false
    /**
     * Begins parking validation. It keeps the parking list, then starts the location service at
     * full power, so positions arrive as parking-location callbacks for findNearestParking.
     */
    fun validateNearestParking(jsonStr: String) {
        validateParking=true;
        parkingArray= JSONArray(jsonStr);
        startLocationService(false);
    }

    /**
     * Returns the chosen parking as JSON, with the current coordinates added as numbers and
     * strings. Gson writes "null" when nothing is chosen.
     */
    fun findNearestParking(data:JSONArray,lat:Double,longi:Double):String{
        Utility.showLog("findNearestParking", "method called");

        // Starts from the parking the user selected in the arrival data. Any parking whose polygon
        // contains the point replaces it. With neither, there is no parking to save (null).
        parkingToBeSaved = getUserSelectedParkingData(arrivalNotificationData, data)

        // Entries are tried in array order, and the first polygon that contains the point wins.
        for(i in 0..data.length()-1){
            val parkingData: ParkingData = gson!!.fromJson(
                data.get(i).toString(),
                ParkingData::class.java
            )
            if(parkingData.details!=null && parkingData.details!!.polygon!=null){
                // The final argument requests geodesic edges for the containment test.
                val result: Boolean = PolyUtil.containsLocation(
                    lat,
                    longi,
                    Utility.convertStringCoordsToLatLng(parkingData.details!!.polygon),
                    true
                )
                if(result){
                    parkingToBeSaved = parkingData
                    parkingToBeSaved!!.latitude=lat;
                    parkingToBeSaved!!.longitude=longi;
                    parkingToBeSaved!!.latitudeString=lat.toString();
                    parkingToBeSaved!!.longitudeString=longi.toString();
                    return gson!!.toJson(parkingToBeSaved)
                }
            }
        }
        // No polygon contained the point, so any user-selected parking is kept and stamped with
        // the current coordinates. With none, these calls do nothing.
        parkingToBeSaved?.latitude=lat;
        parkingToBeSaved?.longitude=longi;
        parkingToBeSaved?.latitudeString=lat.toString();
        parkingToBeSaved?.longitudeString=longi.toString();

        return gson!!.toJson(parkingToBeSaved)
    }

    /**
     * Parses the arrival JSON and matches its parkingObj ID against the parking list.
     */
    private fun getUserSelectedParkingData(arrivalNotificationData: String?, data: JSONArray):ParkingData? {
        var parkingData: ParkingData? =null

        val arrivalNotificationData2: ArrivalNotificationData? = gson!!.fromJson(
            arrivalNotificationData,
            ArrivalNotificationData::class.java
        )
        val parkingObj: ParkingObj = arrivalNotificationData2?.parkingObj ?: return null

        // Without arrival data or its parkingObj nothing is selected. Otherwise the first entry
        // with an equal ID is returned, or null if none matches.
        val id: Int? = parkingObj.iD
        for(i in 0..data.length()-1){
            val data2: ParkingData = gson!!.fromJson(
                data.get(i).toString(),
                ParkingData::class.java
            )
            if(id == data2.iD){
                parkingData = data2
                break
            }
        }
        return parkingData
    }

    /**
     * Sends the last chosen parking to the page, ends validation, and stops the location service
     * that validateNearestParking started.
     */
    fun getNearestParking() {
        Utility.showLog("saveParkingobj", gson!!.toJson(parkingToBeSaved))
        sendEventToJS(
            Constants.NEAREST_PARKING_DATA,
            gson!!.toJson(parkingToBeSaved)
        )
        validateParking=false;
        stopLocationService();
    }

    /**
     * Reads "lat", "lng" and "mot" and builds a maps URL with the destination in daddr and the
     * travel mode in mode. The explicit class name sends the intent to the Google Maps activity.
     */
    fun openGoogleMaps(jsonStr:String){
        val dataObj = JSONObject(jsonStr)
        val lat=dataObj.getDouble("lat");
        val lng=dataObj.getDouble("lng");
        val mode=dataObj.getString("mot");
        val uri="http://maps.google.com/maps?&daddr="+lat+","+lng+"&mode="+mode;
        val navigation = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

        navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")

        startActivity(navigation)
    }

    /**
     * Together with disableJSEvents, lets the page pause and resume every event without losing its
     * ready state.
     */
    fun enableJSEvents(){
        isJSEventsEnabled = true;
    }

    fun disableJSEvents(){
        isJSEventsEnabled = false;
    }

    /**
     * Every event to the page passes through here. Nothing is sent before passDataToWebApp or
     * while events are disabled, and nothing is queued.
     */
    private fun sendEventToJS(callback: String?, data: String?) {
        if (isJSReady && isJSEventsEnabled) {
            bridge.triggerWindowJSEvent(callback, data);
        }
    }

    /**
     * Called only from InitializeCppDataTask. Its Boolean result becomes the init status.
     */
    external fun initializeCPPLib(
        apiKey: String?,
        cppJsonData: String?
    ): Boolean

    external fun calculateSPC(from: String?, to: String?, apiKey: String?): String

    external fun deleteCPPCache(apiKey: String?): Boolean

    external fun CalculateSPCPtoP(sFloorid: Int, sx: Float, sy: Float, dFloorId: Int, dx: Float, dy: Float, apiKey: String?): String

    external fun calculateSPCQLToXYF(quickLink: String?, dId: Int, x: Float, y: Float, apiKey: String?): String

    external fun calculateSPCXYF(floorId: Int, x: Float, y: Float, quickLink: String, apiKey: String?): String

    external fun doesFileExists(fileName: String?): Boolean

    /**
     * The returned string is passed to the beacon services as "mapFloorBeacon" and saved to
     * preferences by startBeaconService.
     */
    external fun mapFloorBeacon(): String

    /**
     * Loads native-lib when the class is first initialized, before any external function can be
     * called.
     */
    companion object {
        init {
            System.loadLibrary("native-lib")
        }
    }

    /**
     * Runs one routing calculation off the main thread and delivers the result to the page as
     * DIRECTIONS_DATA. spcMethodType picks which native call is made.
     */
    private inner class GetSPCDataTask(
        spcCalculationType: String?,
        jsonStrFrmTo: String
    ) :
        AsyncTask<String, Void, String>() {
        var jsonStrFrmTo: String
        var spcMethodType: String?
        var apiKey: String

        /**
         * The API key is read once, on the thread that creates the task.
         */
        init {
            apiKey = this@MainActivity.apiKey
            this.jsonStrFrmTo = jsonStrFrmTo
            this.spcMethodType = spcCalculationType
        }

        protected override fun doInBackground(vararg strings: String): String {
            var directionResponse: String = ""
            try {
                val directionReq = JSONObject(jsonStrFrmTo)
                Utility.showLog("cppasynctask", "directionReq: $directionReq")
                // An unknown method type or a failure, such as a lat/lng request before any floor
                // plan is set, leaves the response empty. That empty string is still passed to the
                // web app.
                when (spcMethodType) {
                    "getDirectionWithXYToXY" -> directionResponse = calculateXYtoXY(
                        apiKey,
                        jsonStrFrmTo
                    )
                    "getDirectionWithQLTOXY" -> directionResponse = calculateQLtoXY(
                        apiKey,
                        jsonStrFrmTo
                    )
                    "getDirectionWithLatLng" -> directionResponse = directionWithLatLng(
                        apiKey,
                        directionReq
                    )
                    "getDirectionWithXY" -> directionResponse = calculateSPCXYF(
                        directionReq.getString("floorId").toInt(),
                        directionReq.getString("pointX").toFloat(),
                        directionReq.getString("pointY").toFloat(),
                        directionReq.getString("quickLink"),
                        apiKey
                    )
                    "calculateSPCFromCPP" -> directionResponse = calculateSPC(
                        directionReq.getString("from"),
                        directionReq.getString("to"), apiKey
                    )
                }
                Utility.showLog("cppasynctask", "directionResponse: $directionResponse")
            } catch (e: Exception) {
                Utility.showLog("Error", e.toString())
            }

            return directionResponse
        }

        /**
         * Runs on the main thread. The result, which may be empty, is passed on only if the page
         * is ready.
         */
        override fun onPostExecute(cppDirectionData: String) {
            if (isJSReady) {
                passDirectionsToWebApp(cppDirectionData)
            }
        }
    }

    /**
     * Loads the map data from cppJsonData into the native library. When the flag is set, it
     * deletes the native cache first. The outcome updates cppInitTaskStatus and is sent to the
     * page.
     */
    private inner class InitializeCppDataTask(
        deleteCPPCache: Boolean,
        clientApiKey: String?
    ) : AsyncTask<String?, Void?, Boolean>() {
        var status: Boolean
        var clientApiKey: String?
        var cppStatus = false

        /**
         * status holds the delete-cache flag at first. onPostExecute receives the init result
         * under the same name.
         */
        init {
            status = deleteCPPCache
            this.clientApiKey = clientApiKey
        }

        protected override fun doInBackground(vararg strings: String?): Boolean {
            try {
                Utility.showLog("cppasynctask", "cpp init: start")
                // cppStatus lets the page see RUNNING while the native work runs.
                cppInitTaskStatus = "RUNNING"
                if (status) {
                    deleteCPPCache(clientApiKey)
                }
                cppStatus = initializeCPPLib(clientApiKey, cppJsonData)
                Utility.showLog("cppasynctask", "cpp init status:  $cppStatus")
            } catch (exception: Exception) {
                // An exception in the native calls yields false, which onPostExecute reports as
                // FAILED.
                return false
            }
            return cppStatus
        }

        /**
         * On the main thread, the map version is saved whatever the result. On success the status
         * becomes that version, otherwise FAILED. onCreate uses the saved value to decide whether
         * to reinitialize on the next launch.
         */
        override fun onPostExecute(status: Boolean) {
            try {
                PrefUtils.with(mContext!!, Constants.PREF_NAME, Context.MODE_PRIVATE)
                    .save(Constants.PREF_CPP_INIT, mapVersion!!)
                if (status) {
                    cppInitTaskStatus = mapVersion!!
                } else {
                    cppInitTaskStatus = "FAILED"
                }
                Utility.showLog("cppasynctask", "onPostExecute $cppInitTaskStatus")
                sendEventToJS(
                    Constants.CPP_INITIALIZATION_DONE,
                    getJSONString(cppInitTaskStatus)
                )
            } catch (e: Exception) {
                cppInitTaskStatus = "FAILED"
                sendEventToJS(
                    Constants.CPP_INITIALIZATION_DONE,
                    getJSONString(cppInitTaskStatus)
                )
            }
        }
    }
}
