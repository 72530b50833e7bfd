/*
 * Gson mapping of X, Y and Z values under capitalised JSON keys; each is nullable and defaults to
 * null.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class Translate3d(
    @SerializedName("X")
    val X: Double? = null,
    @SerializedName("Y")
    val Y: Double? = null,
    @SerializedName("Z")
    val Z: Double? = null
)
