/*
 * Top-level Gson payload of portal parameters, building polygons and campuses.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * CampusList elements are untyped, so Gson fills them with generic maps or primitives.
 */
data class Data(
    @SerializedName("PortalParamDictionary")
    val portalParamDictionary: PortalParamDictionary? = null,
    @SerializedName("BuildingPolygons")
    val buildingPolygons: List<String?>? = null,
    @SerializedName("CampusList")
    val campusList: List<Any?>? = null
)
