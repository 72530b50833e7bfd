/*
 * Gson-read coordinate from JSON keys lng and lat, each nullable.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class MapCenter(

    @field:SerializedName("lng")
    val lng: Double? = null,

    @field:SerializedName("lat")
    val lat: Double? = null
)
