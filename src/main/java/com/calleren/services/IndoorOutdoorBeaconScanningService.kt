package com.calleren.services

import android.content.Intent
import com.google.gson.Gson
import com.calleren.model.BeaconsItem
import com.calleren.utility.Constants
import com.calleren.utility.Utility

/**
 * The same discovery over the map handed in the extra "mapFloorBeacon": hearing a beacon of the
 * map means the user is inside a building.
 */
class IndoorOutdoorBeaconScanningService : BeaconScanningService() {

    override fun mapFloorBeacon(intent: Intent?): String? {
        return intent?.getStringExtra("mapFloorBeacon")
    }

    override fun onBeaconFound(beacon: BeaconsItem) {
        Constants.isUserInsideBuilding = true
        Utility.sendBroadCast(Constants.INSIDE_BUILDING_AREA_CALLBACK, Gson().toJson(beacon), this)
    }
}
