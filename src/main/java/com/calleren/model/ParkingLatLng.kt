/*
 * Holds a coordinate pair read from the JSON keys "lng" and "lat".
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class ParkingLatLng(

	@field:SerializedName("lng")
	val lng: Double? = null,

	@field:SerializedName("lat")
	val lat: Double? = null
)
