/*
 * Integer request codes. GpsUtils passes GPS_REQUEST when it starts the location-settings
 * resolution.
 */
package com.calleren.location

object AppConstants {
    const val LOCATION_REQUEST = 1000
    const val GPS_REQUEST = 1001
}
