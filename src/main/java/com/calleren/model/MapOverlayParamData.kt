/*
 * Gson maps MapURL, Rotation and nested position objects from capitalised JSON keys, leaving
 * absent ones null.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * The nested fields use the Center and NorthEast types, not MapCenter or MapNorthEast.
 */
data class MapOverlayParamData(

	@field:SerializedName("Center")
	val center: Center? = null,

	@field:SerializedName("MapURL")
	val mapURL: String? = null,

	@field:SerializedName("SouthWest")
	val southWest: SouthWest? = null,

	@field:SerializedName("Translate3d")
	val translate3d: Translate3d? = null,

	@field:SerializedName("NorthEast")
	val northEast: NorthEast? = null,

	@field:SerializedName("Rotation")
	val rotation: Double? = null
)
