/*
 * Gson-mapped JSON payload that joins parking, destination, map positioning, a campus polygon and
 * a hospital name.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * All properties default to null, so a key missing from the JSON leaves its field null; only
 * ParkingLatLng starts with a capital.
 */
data class ArrivalNotificationData(
    @SerializedName("ParkingLatLng")
    val parkingLatLng: ParkingLatLng? = null,
    @SerializedName("destinationObj")
    val destinationObj: DestinationObj? = null,
    @SerializedName("parkingObj")
    val parkingObj: ParkingObj? = null,
    @SerializedName("mapCenter")
    val mapCenter: MapCenter? = null,
    @SerializedName("campusPolygon")
    val campusPolygon: String? = null,
    @SerializedName("hospitalName")
    val hospitalName: String? = null,
    @SerializedName("mapNorthEast")
    val mapNorthEast: MapNorthEast? = null
)
