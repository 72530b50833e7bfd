/*
 * Holds one floor's record as Gson builds it from JSON, with each property read from the
 * capitalised key named in its SerializedName annotation. Every property is nullable and defaults
 * to null, so a key absent from the JSON leaves that property null, and callers must null-check
 * before use.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class FloorPlanDataItem(

    @field:SerializedName("Abbreviation")
    val abbreviation: String? = null,

    @field:SerializedName("FloorOrder")
    val floorOrder: Int? = null,

    @field:SerializedName("Points")
    val points: String? = null,

    @field:SerializedName("MapUrl")
    val mapUrl: String? = null,

    @field:SerializedName("Beacons")
    val beacons: ArrayList<BeaconsItem>? = null,

    @field:SerializedName("FloorId")
    val floorId: Int? = null,

    @field:SerializedName("FloorName")
    val floorName: String? = null,

    @field:SerializedName("IAFloorLevel")
    val iAFloorLevel: Int? = null,

    @field:SerializedName("MapOverlayParamData")
    val mapOverlayParamData: MapOverlayParamData? = null,

    @field:SerializedName("FloorPlanId")
    val floorPlanId: Int? = null,

    @field:SerializedName("IAFloorPlanId")
    val iAFloorPlanId: String? = null,

    @field:SerializedName("Edges")
    val edges: List<EdgesItem>? = null
)
