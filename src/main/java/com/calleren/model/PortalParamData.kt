/*
 * Maps a JSON payload holding a nested "data" object and three optional boolean flags.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class PortalParamData(
	@field:SerializedName("data")
	val data: Data? = null,

	@field:SerializedName("polygons")
	val polygons: Boolean? = null,

	@field:SerializedName("mobappconfig")
	val mobappconfig: Boolean? = null,

	@field:SerializedName("isMultiCampus")
	val isMultiCampus: Boolean? = null
)
