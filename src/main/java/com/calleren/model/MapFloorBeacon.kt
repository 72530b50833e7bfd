/*
 * Gson maps a Status and Message string and a Data list of FloorPlanDataItem; absent keys stay
 * null.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class MapFloorBeacon(

    @field:SerializedName("Status")
    val status: String? = null,

    @field:SerializedName("Message")
    val message: String? = null,

    @field:SerializedName("Data")
    val data: List<FloorPlanDataItem>? = null
)
