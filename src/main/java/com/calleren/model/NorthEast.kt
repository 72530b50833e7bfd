/*
 * Gson model of a lng/lat pair; absent keys leave nulls.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class NorthEast(
    @SerializedName("lng")
    val lng: Double? = null,
    @SerializedName("lat")
    val lat: Double? = null
)
