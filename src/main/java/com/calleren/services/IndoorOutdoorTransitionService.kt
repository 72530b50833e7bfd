/*
 * Each start hands this service to UtilityTransition as its context, builds the Google API client
 * once, and connects it. Once connected, the service asks for high-accuracy fixes every 500 ms,
 * provided fine or coarse location permission is granted. Each fix's latitude, longitude and
 * accuracy go to UtilityTransition.boundingBoxOnLocationChanged. The service returns START_STICKY
 * and does not read its intent, so a restart with no intent behaves like any other start. A
 * suspended or failed connection is ignored, and onDestroy disconnects the client.
 */
package com.calleren.services

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.calleren.utility.UtilityTransition

/**
 * Feeds fused GPS fixes to UtilityTransition, which broadcasts the campus and building
 * transitions to MainActivity.
 */
class IndoorOutdoorTransitionService : Service(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Built on the first start and reused on every later one.
     */
    private var googleApiClient: GoogleApiClient? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set on every start, before any fix can arrive, so the transition code has a context when
        // it broadcasts.
        UtilityTransition.setContext(this)
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        }
        // Calling connect on a client that is already connected or connecting does nothing, so
        // repeated starts do not open a second connection.
        googleApiClient!!.connect()
        return START_STICKY
    }

    override fun onConnected(bundle: Bundle?) {
        // Both the interval and the fastest interval are 500 ms, so fixes arrive about twice a
        // second and no faster.
        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(500)
            .setFastestInterval(500)
        // Without fine or coarse permission, no updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
    }

    override fun onLocationChanged(location: Location) {
        // Accuracy is passed in meters along with the position; the tests show it affects whether
        // a fix near a border counts as a transition.
        UtilityTransition.boundingBoxOnLocationChanged(location.latitude, location.longitude, location.accuracy)
    }

    override fun onConnectionSuspended(i: Int) {}
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        googleApiClient?.disconnect()
    }
}
