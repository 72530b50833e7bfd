/*
 * Handles geofencing events by starting GPSLocationService when the user enters a geofence. The
 * arrival_notification_data string is passed on unchanged in the service intent. Errored events
 * end handling, and transitions other than ENTER are ignored.
 */
package com.calleren.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.calleren.services.GPSLocationService
import com.calleren.utility.Utility

class ArrivalNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        // The extra is read before the error check and later copied as-is into the service intent.
        val req = intent!!.getStringExtra("arrival_notification_data")
        if (geofencingEvent.hasError()) {
            // The returned description is discarded, so an errored event simply ends handling with
            // no other effect.
            getErrorString(geofencingEvent.errorCode)
            return
        }

        // Get the transition type.
        val geofenceTransition = geofencingEvent.geofenceTransition

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ) {
            Utility.showLog("geofence","arrived in geofence")
            val intent = Intent(context, GPSLocationService::class.java)
            intent.putExtra("arrival_notification_data", req)
            // On Android O and later a background start must use startForegroundService, and the
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context!!.startForegroundService(intent)
            } else {
                context!!.startService(intent)
            }
        }
    }

    /**
     * Only three status codes get specific text, and any other code yields "Unknown error.".
     */
    private fun getErrorString(errorCode: Int): String {
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "GeoFence not available"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "Too many GeoFences"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "Too many pending intents"
            else -> "Unknown error."
        }
    }
}
