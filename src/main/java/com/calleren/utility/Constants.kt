/*
 * Holds one process-wide set of callback event names, preference keys, geofence settings and
 * mutable location state for the app. The string and number settings have private setters, so
 * other code can read them but only this object can assign them, and nothing here does. The flags,
 * bounding-box data and polygon lists are publicly writable, so components share them as in-memory
 * state that lasts only as long as the process.
 */
package com.calleren.utility

import com.google.android.gms.maps.model.LatLng
import com.calleren.model.ArrivalNotificationData

object Constants {

    /**
     * As a const val this value is inlined at compile time, unlike the vars below, which are read
     * through getters.
     */
    const val GEOFENCE_NOTIFICATION_ID = 123

    var DISMISS_LOCAL_NOTIFICATION_CALLBACK = "callbackDismissLocalNotification"
        private set
    var NAVIGATE_TO_SCREEN = "callbackNavigateToScreen"
        private set
    /**
     * The Long literals keep the product in Long: 24 × 60 × 60 × 1000 = 86,400,000 ms, which is
     * one day.
     */
    var GEOFENCE_EXPIRATION_IN_MILLISECONDS = 24L * 60L * 60L * 1000L
        private set
    /**
     * A Float in meters, so 500f is a half-kilometer radius.
     */
    var GEOFENCE_RADIUS_IN_METERS = 500f
        private set
    var GPS_LOCATION_CALLBACK = "callbackGPSLocationUpdates"
        private set
    var FIRST_GPS_LOCATION_CALLBACK = "callbackFirstGPSLocationUpdate"
        private set
    var GPS_PARKING_LOCATION_CALLBACK ="callbackGPSParkingLocationUpdates"
        private set
    var IA_LOCATION_CALLBACK = "callbackOnLocationChanged"
        private set
    var IA_ON_ENTER_REGION_CALLBACK = "callbackOnEnterRegion"
        private set
    var IA_ON_HEADING_CHANGED_CALLBACK = "callbackOnHeadingChanged"
        private set
    var SET_IA_FLOOR_PLAN_CALLBACK = "callbackSetIAFloorPlan"
        private set
    var INTENT_ACTION = "services_updates"
        private set
    var USER_ACTIVITY_CALLBACK = "callbackUserActivity"
        private set
    var TRANSITION_DETECTED = "callbackWalkingTransitionDetected"
        private set
    /**
     * This is the same string as ARRIVED_AT_CAMPUS_CALLBACK, so a receiver matching on the string
     * cannot tell the two names apart.
     */
    var NOTIFICATION_DATA_CALLBACK = "callbackArrivedAtCampus"
        private set
    var VENUE_DETECTION_CALLBACK = "callbackVenueDetected"
        private set
    var DEEP_LINK_CALLBACK = "callbackDeepLinkReceived"
        private set
    var LOCAL_NOTIFICATION_CALLBACK = "callbackLocalNotificationFound"
        private set
    var PREF_NAME = "Wayfinder2.0"
        private set
    var PREF_DRIVING = "activity_driving"
        private set
    var PREF_CPP_INIT = "doesFileExists"
        private set
    var PREF_TRANSITION_TO_WALKING = "walking_transition"
        private set
    var ACTIVITY_CONFIDENCE = 70
        private set
    var ARRIVED_AT_CAMPUS_CALLBACK = "callbackArrivedAtCampus"
        private set
    var CPP_INITIALIZATION_DONE = "callbackCppInitializationDone"
        private set
    var CPP_INITIALIZATION_STATUS = "callbackCppInitializationStatus"
        private set
    var CPP_INIT_STATUS = "callbackCppStatus"
        private set
    var DIRECTIONS_DATA = "callbackGetDirections"
        private set
    var NEAREST_PARKING_DATA = "callbackNearestParking"
        private set
    var isLoggingEnabled = true
    var ASYNC_TASK_STATUS = "running"
        private set
    var INSIDE_BUILDING_AREA_CALLBACK = "callbackInsideBuildingArea"
        private set
    /**
     * This stays null until other code assigns it, so readers must handle null.
     */
    var buildingBoundingBoxData: ArrivalNotificationData? = null

    var START_IA_SERVICE = "callbackStartIAService"
        private set
    var INSIDE_CAMPUS_AREA_CALLBACK = "callbackInsideCampusArea"
        private set
    var OUTSIDE_CAMPUS_AREA_CALLBACK = "callbackOutSideCampusArea"
        private set
    var campusBoundingBoxData: ArrivalNotificationData? = null

    /**
     * These flags all start false and are set independently, so nothing here keeps inside and
     * outside consistent with each other.
     */
    var isUserInsideCampus = false
    var isUserOutsideCampus = false
    var isUserInsideBuilding = false
    var isAroundCampus = false
    var BEACON_NOT_HEARD_CALLBACK = false

    var isBoundingBoxDetection = false
    var isFirstCall = false

    /**
     * polyLocCampus is one polygon of points, while polyLocBuilding is a list of polygons; both
     * stay null until assigned.
     */
    var polyLocCampus: java.util.ArrayList<LatLng>? = null
    var polyLocBuilding: ArrayList<java.util.ArrayList<LatLng>>? = null

    var APP_NATIVE_SETTINGS = "callbackAppNativeSettingsChanged"
        private set
    var IS_DARK_MODE = "callbackIsDarkMode"
        private set

    var BEACON_FOUND = "callbackBeaconFound"
        private set
    var BEACONS_REPORT = "callbackBeaconReport"
        private set
    var CALLBACK_TRACE_ID = "callbackTraceID"
        private set


    var isAppInForeGround = false

}
