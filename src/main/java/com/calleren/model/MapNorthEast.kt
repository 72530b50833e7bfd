/*
 * Gson-read coordinate from JSON keys lng and lat, each nullable.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class MapNorthEast(

    @field:SerializedName("lng")
    val lng: Double? = null,

    @field:SerializedName("lat")
    val lat: Double? = null
)
