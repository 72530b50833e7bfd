/*
 * A foreground service that gets fused location fixes through a GoogleApiClient. It either relays
 * each fix as a local broadcast or watches for the first fix inside a campus polygon. Each start
 * re-reads the mode flags and the arrival data from its intent, rebuilds the polygon and connects
 * the client. onConnected then requests updates, and every fix flows through onLocationChanged
 * into localNotification. In arrival mode, a fix inside the polygon broadcasts the arrival, clears
 * the stored arrival entry, may post a notification and stops the service. onDestroy then
 * disconnects the client.
 */
package com.calleren.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import com.calleren.R
import com.calleren.activities.MainActivity
import com.calleren.model.ArrivalNotificationData
import com.calleren.receivers.ActivityRecognitionReceiver
import com.calleren.storage.PrefUtils
import com.calleren.utility.Constants
import com.calleren.utility.Utility
import org.json.JSONObject

/**
 * The service passes itself as the connection, failure and location listener. The suspend, failure
 * and onResult callbacks have empty bodies, so a failed or suspended connection leaves the service
 * running with no location updates.
 */
class GPSLocationService : Service(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<Status> {
    /* Google API client for google play services. */
    private var googleApiClient: GoogleApiClient? = null
    private var buildingBoundingBoxData: ArrivalNotificationData? = null
    /**
     * Both values are passed as milliseconds to setInterval and setFastestInterval, asking for a
     * fix about every half second.
     */
    private val UPDATE_INTERVAL = 500
    private val FASTEST_INTERVAL = 500
    var TAG = "geofence"
    /**
     * Set to the service in onCreate. The later non-null assertions on it depend on onCreate
     * having run before any fix or notification.
     */
    private var context: Context? = null
    private var lastLocation: Location? = null
    private var locationRequest: LocationRequest? = null
    private var isBoundingBoxDetection = false
    /**
     * Works as a latch. Once a fix lands inside the polygon, later fixes skip the containment
     * check, and a new service instance starts from false.
     */
    private var isInCampus = false
    private var isLowPower = false
    /**
     * Chooses between relay mode (true) and arrival mode (false). It is set from the start intent
     * in onStartCommand.
     */
    private var isOnlyLocationUpdates = false
    /**
     * Vertices of the campus polygon, parsed from the campusPolygon string of the arrival data.
     */
    private var polyLoc: ArrayList<LatLng>? = null
    /**
     * Deserialized from the start intent. Gson returns null when the extra is missing, which also
     * leaves polyLoc empty.
     */
    private var arrivalNotificationData: ArrivalNotificationData? = null
    private var isUserInsideCampus = false
    private var polyLocBuilding: ArrayList<LatLng>? = null
    private var polyLocCampus: ArrayList<LatLng>? = null
    private var campusBoundingBoxData: ArrivalNotificationData? = null

    override fun onLocationChanged(location: Location) {
        localNotification(location)
    }

    private fun localNotification(location: Location) {
        val strLoc = "lat is " + location.latitude + " long is " + location.longitude
        Utility.showLog("gpsloc", strLoc)
        // The JSON copy of the coordinates is only sent in relay mode.
        val obj = JSONObject()
        obj.put("lat", location.latitude)
        obj.put("lng", location.longitude)
        Utility.showLog("isOnlyLocationUpdates", "" + isOnlyLocationUpdates)
        val locIntent = Intent()
        // In relay mode, every fix is broadcast with lat and lng as double extras and again as a
        // JSON string under data.
        if (isOnlyLocationUpdates) {
            locIntent.action = Constants.INTENT_ACTION
            locIntent.putExtra("callback_type", Constants.GPS_PARKING_LOCATION_CALLBACK)
            locIntent.putExtra("lat", location.latitude)
            locIntent.putExtra("lng", location.longitude)
            locIntent.putExtra("data", obj.toString())
            LocalBroadcastManager.getInstance(this).sendBroadcast(locIntent)
        } else {
            if (!isInCampus) {
                // Geodesic containment treats polygon edges as great-circle segments. With an
                // empty vertex list the check returns false, so arrival mode then never reports
                // arrival.
                isInCampus = PolyUtil.containsLocation(
                    LatLng(
                        location.latitude, location.longitude
                    ), polyLoc, true
                )
                Utility.showLog("isincampus", "is in campus data" + isInCampus.toString())
                if (isInCampus) {
                    val broadCastIntent = Intent()
                    broadCastIntent.action = Constants.INTENT_ACTION
                    broadCastIntent.putExtra("callback_type", Constants.ARRIVED_AT_CAMPUS_CALLBACK)
                    broadCastIntent.putExtra("data", Gson().toJson(arrivalNotificationData))
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent)
                    // Overwrites the stored arrival entry once arrival has been reported through
                    // the broadcast.
                    val prefUtils = PrefUtils.with(context!!, Constants.PREF_NAME, Context.MODE_PRIVATE)
                    prefUtils.save("arrival_notification", "")
                    // When the app is in the foreground, the broadcast alone reports arrival and
                    // no system notification is posted.
                    if (!Constants.isAppInForeGround) {
                        sendNotification()
                    }
                    arrivalNotificationData!!.parkingObj!!.transportType
                    // Stopping the service leads to onDestroy, which disconnects the client and so
                    // ends the location updates.
                    stopSelf()
                }
            }
        }
    }

    /**
     * Builds a broadcast with the same action and extra keys as those localNotification sends,
     * carrying the payload as a string under data.
     */
    private fun sendLocalBroadCast(callBackType: String, strJson: String) {
        val locIntent = Intent()
        locIntent.action = Constants.INTENT_ACTION
        locIntent.putExtra("callback_type", callBackType)
        locIntent.putExtra("data", strJson)
        LocalBroadcastManager.getInstance(this).sendBroadcast(locIntent)
    }

    @SuppressLint("RestrictedApi")
    private fun getLastKnownLocation() {
        startLocationUpdates()
    }

    @SuppressLint("RestrictedApi")
    private fun startLocationUpdates() {
        Utility.showLog("gpsaccuracy", "value is $isLowPower")
        // For example, a start intent with isLowPower true picks PRIORITY_LOW_POWER; otherwise
        // high accuracy is used.
        val priority: Int =
            if (isLowPower) LocationRequest.PRIORITY_LOW_POWER else LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest = LocationRequest.create()
            .setPriority(
                priority
            )
            .setInterval(UPDATE_INTERVAL.toLong())
            .setFastestInterval(FASTEST_INTERVAL.toLong())
        // If neither fine nor coarse location is granted, the method returns without requesting
        // updates. The service stays in the foreground but receives no fixes.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Called only from onConnected, so the client is connected here. Fixes are delivered to
        // this service's onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
    }

    private fun createGoogleApi() {
        // The client is built once and reused, so repeated starts only call connect again on the
        // same instance.
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        }
        googleApiClient!!.connect()
    }

    /**
     * Location updates can only be requested once the client reports a connection, so this
     * callback starts them.
     */
    override fun onConnected(bundle: Bundle?) {
        getLastKnownLocation()
    }

    override fun onConnectionSuspended(i: Int) {}
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}
    override fun onBind(arg0: Intent): IBinder? {
        return null
    }

    /**
     * Going to the foreground here means the service is in the foreground before onStartCommand
     * runs.
     */
    override fun onCreate() {
        super.onCreate()
        context = this
        // From API 26 on, the foreground notification needs the channel that startMyOwnForeground
        // creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground()
        } else {
            // Before API 26, the foreground state uses ID 1 with a bare Notification.
            startForeground(1, Notification())
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun startMyOwnForeground() {
        val NOTIFICATION_CHANNEL_ID = "wayfinder"
        val channelName = "Background Service"
        val chan = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification = notificationBuilder.setOngoing(true)
            .setContentTitle("App is running in background")
            .setPriority(NotificationManager.IMPORTANCE_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        startForeground(2, notification)
    }

    /**
     * Each start posts the foreground notification again before reading the mode extras from the
     * intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground()
        } else {
            startForeground(1, Notification())
        }
        // Mode flags are read again on each start, so a later start replaces the earlier mode. A
        // sticky restart has no intent and takes the defaults.
        isOnlyLocationUpdates = intent?.getBooleanExtra("isOnlyLocationUpdates", false) ?: false
        isLowPower = intent?.getBooleanExtra("isLowPower", false) ?: false
        Utility.showLog(
            "onstartcommand",
            "service started $isOnlyLocationUpdates B $isBoundingBoxDetection"
        )
        // Outside location-only mode, the campus polygon comes from the intent's arrival data.
        // Without that data the polygon is empty, so no arrival fires.
        if (!isOnlyLocationUpdates) {
            // A missing extra gives null here, and Gson turns that into null arrival data.
            val parkingData = intent?.getStringExtra("arrival_notification_data")
            arrivalNotificationData =
                Gson().fromJson(parkingData, ArrivalNotificationData::class.java)
            polyLoc = convertStringCoordsToLatLng(arrivalNotificationData?.campusPolygon)
        }
        createGoogleApi()
        // Asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        if (googleApiClient != null) {
            googleApiClient!!.disconnect()
        }
    }

    /**
     * Asks for activity recognition updates about every 1000 ms, delivered to
     * ActivityRecognitionReceiver through a broadcast PendingIntent. The success and failure
     * listeners do nothing.
     */
    private fun registerUserActivityTransitionRequest() {
        val intent =
            PendingIntent.getBroadcast(this, 0, Intent(this, ActivityRecognitionReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        val task: Task<Void> = ActivityRecognition.getClient(context).requestActivityUpdates(1000, intent)
        task.addOnSuccessListener { }
        task.addOnFailureListener { }
    }

    /**
     * Parses space-separated lat,lng pairs. For example, "10.5,20.25 11.0,21.0" gives two LatLng
     * points. A malformed pair or a doubled space throws, the exception is caught, and only the
     * points parsed before it are returned.
     */
    private fun convertStringCoordsToLatLng(coord: String?): ArrayList<LatLng> {
        val pointsArray = ArrayList<LatLng>()
        if (coord != null && !coord.isEmpty()) {
            try {
                for (strCoordPair in coord.split(" ".toRegex()).toTypedArray()) {
                    val lat = strCoordPair.split(",".toRegex()).toTypedArray()[0].toDouble()
                    val lng = strCoordPair.split(",".toRegex()).toTypedArray()[1].toDouble()
                    pointsArray.add(LatLng(lat, lng))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return pointsArray
    }

    /**
     * Reached only after a fix lands inside a non-empty polygon, and that polygon can only come
     * from non-null arrival data. This is why the assertion on arrivalNotificationData holds here.
     */
    private fun sendNotification() {
        val msg =
            "You are about to arrive at " + arrivalNotificationData!!.hospitalName + ". Once you have entered the building, tap this notification to return to " + context!!.getString(R.string.app_name) + " app."
        val notificationManager = context!!.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID means a repeated arrival notification replaces the previous one instead
        // of stacking.
        notificationManager.notify(Constants.GEOFENCE_NOTIFICATION_ID, createNotification(msg))
    }

    /**
     * Builds a tappable notification that reopens MainActivity with the arrival data as an extra.
     * CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity instead of stacking a
     * new one. Request code 123 with FLAG_UPDATE_CURRENT means a later notification refreshes the
     * extras of the same PendingIntent.
     */
    private fun createNotification(msg: String): Notification {
        val intent = Intent(context, MainActivity::class.java)
        val bundle = Bundle()
        bundle.putString("arrival_notification_data", Gson().toJson(arrivalNotificationData))
        intent.putExtras(bundle)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pi = PendingIntent.getActivity(context, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId: String = context!!.getString(R.string.app_name)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The app name string serves as both channel id and channel name. Creating a channel
            // whose id already exists does not change the importance or sound it was first given.
            val channel = NotificationChannel(
                channelId, channelId,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = channelId
            channel.setSound(defaultSoundUri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            val notificationManager = context!!.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(msg)
        val notificationBuilder = NotificationCompat.Builder(
            context!!, channelId
        )
            .setSmallIcon(R.mipmap.ic_launcher)
        // Auto-cancel removes the notification once the user taps it.
        return notificationBuilder
            .setContentTitle(context!!.getString(R.string.app_name))
            .setContentText(msg)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSound(defaultSoundUri)
            .setStyle(bigTextStyle)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
    }

    override fun onResult(status: Status) {
    }
}
