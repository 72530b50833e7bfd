/*
 * Nullable latitude and longitude pair read from the JSON keys lat and lng.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class Center(
    @SerializedName("lng")
    val lng: Double? = null,
    @SerializedName("lat")
    val lat: Double? = null
)
