/*
 * Describes a parking lot record parsed by Gson, with each property bound to its exact JSON key,
 * including lowercase "x" and "y". Every property defaults to null, so absent keys stay null.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * Only the four coordinate properties are var, so they can be rewritten after parsing. The Any?
 * fields hold whatever Gson builds for untyped JSON.
 */
data class ParkingObj(

	@field:SerializedName("LatitudeString")
	var latitudeString: String? = null,



	@field:SerializedName("Latitude")
	var latitude: Double? = null,

	@field:SerializedName("ParkingType")
	val parkingType: String? = null,

	@field:SerializedName("FloorPlanId")
	val floorPlanId: Any? = null,

	@field:SerializedName("Longitude")
	var longitude: Double? = null,

	@field:SerializedName("LotID")
	val lotID: String? = null,

	@field:SerializedName("Details")
	val details: Any? = null,

	@field:SerializedName("LongitudeString")
	var longitudeString: String? = null,

	@field:SerializedName("LotName")
	val lotName: String? = null,

	@field:SerializedName("x")
	val X: Any? = null,

	@field:SerializedName("y")
	val Y: Any? = null,

	@field:SerializedName("ID")
	val iD: Int? = null,

	@field:SerializedName("QuickLinkId")
	val quickLinkId: Any? = null,

	@field:SerializedName("TransportType")
	val transportType: String? = null,

	@field:SerializedName("AccessType")
	val accessType: String? = null
)
