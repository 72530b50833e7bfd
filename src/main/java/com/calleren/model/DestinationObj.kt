/*
 * Gson maps a destination JSON object into this class by the names in each annotation. Key
 * matching is case-sensitive, and the casing is mixed: "directionType", "quicklink" and
 * "showDetails" start lowercase, while the others are capitalized.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so Kotlin also generates a no-argument
 * constructor and any key missing from the JSON stays null. X and Y arrive as strings here, unlike
 * the integer coordinates in FloorGeofence.
 */
data class DestinationObj(

    @field:SerializedName("Floor")
    val floor: String? = null,

    @field:SerializedName("VisibleColumnNames")
    val visibleColumnNames: List<String>? = null,

    @field:SerializedName("FloorId")
    val floorId: String? = null,

    @field:SerializedName("Parking")
    val parking: String? = null,

    @field:SerializedName("ShowDisplayText")
    val showDisplayText: String? = null,

    @field:SerializedName("Details")
    val details: String? = null,

    @field:SerializedName("directionType")
    val directionType: String? = null,

    @field:SerializedName("quicklink")
    val quicklink: String? = null,

    @field:SerializedName("Language")
    val language: String? = null,

    @field:SerializedName("DisplayText")
    val displayText: String? = null,

    @field:SerializedName("X")
    val X: String? = null,

    @field:SerializedName("Y")
    val Y: String? = null,

    @field:SerializedName("ID")
    val iD: String? = null,

    @field:SerializedName("Tags")
    val tags: String? = null,

	@field:SerializedName("showDetails")
	val showDetails: Boolean? = null,

    @field:SerializedName("Location")
    val location: String? = null
)
