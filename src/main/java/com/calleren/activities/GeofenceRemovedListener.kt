/*
 * Success listener that logs one line under the geofence tag when its task completes.
 */
package com.calleren.activities

import com.google.android.gms.tasks.OnSuccessListener
import com.calleren.utility.Utility

class GeofenceRemovedListener: OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        Utility.showLog("geofence","geofence removed")
    }
}
