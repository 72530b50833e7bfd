/*
 * Gson-mapped record for one beacon: identity keys, display name, link ID, and placement as X, Y,
 * scale and rotation around a center point.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable with null defaults, so any identity or placement value may be missing
 * after parsing.
 */
data class BeaconsItem(
    @SerializedName("FriendlyName")
    val friendlyName: String? = null,
    @SerializedName("RotationCenterY")
    val rotationCenterY: Double? = null,
    @SerializedName("Scale")
    val scale: Double? = null,
    @SerializedName("RotationCenterX")
    val rotationCenterX: Double? = null,
    @SerializedName("Rotation")
    val rotation: Double? = null,
    @SerializedName("Major")
    val major: String? = null,
    @SerializedName("Identifier")
    val identifier: String? = null,
    @SerializedName("X")
    val X: Double? = null,
    @SerializedName("Y")
    val Y: Double? = null,
    @SerializedName("ID")
    val iD: Int? = null,
    @SerializedName("Minor")
    val minor: String? = null,
    @SerializedName("QuickLinkID")
    val quickLinkID: String? = null,
    @SerializedName("UUID")
    val uUID: String? = null
)
