/*
 * Describes one parking entry that Gson parses from JSON, giving its position both as numbers and
 * as strings, along with x and y values and a nested Details object.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * Only the four position fields are var, so they alone can be reassigned after parsing. Every
 * field defaults to null when its key is absent, and quickLinkId, typed Any?, takes whatever Gson
 * builds for that JSON value.
 */
data class ParkingData(
    @SerializedName("LatitudeString")
    var latitudeString: String? = null,
    @SerializedName("Latitude")
    var latitude: Double? = null,
    @SerializedName("ParkingType")
    val parkingType: String? = null,
    @SerializedName("FloorPlanId")
    val floorPlanId: Int? = null,
    @SerializedName("Longitude")
    var longitude: Double? = null,
    @SerializedName("LotID")
    val lotID: String? = null,
    @SerializedName("Details")
    val details: Details? = null,
    @SerializedName("LongitudeString")
    var longitudeString: String? = null,
    @SerializedName("LotName")
    val lotName: String? = null,
    @SerializedName("x")
    val X: Double? = null,
    @SerializedName("y")
    val Y: Double? = null,
    @SerializedName("ID")
    val iD: Int? = null,
    @SerializedName("QuickLinkId")
    val quickLinkId: Any? = null,
    @SerializedName("TransportType")
    val transportType: String? = null,
    @SerializedName("AccessType")
    val accessType: String? = null,
    @SerializedName("ParkingQuickLinkId")
    val parkingQuickLinkId: String? = null,
    @SerializedName("MobileParkingLotQuickLink")
    val MobileParkingLotQuickLink: String? = null
)
