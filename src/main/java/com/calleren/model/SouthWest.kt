/*
 * Gson mapping of a longitude/latitude pair, where either value is null if its key is missing.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class SouthWest(
    @SerializedName("lng")
    val lng: Double? = null,
    @SerializedName("lat")
    val lat: Double? = null
)
