/*
 * Target with an integer floor id and float coordinates; XyToXyModel uses this type for its
 * target.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class To(
    @SerializedName("floorId")
    val floorId: Int,
    @SerializedName("pointX")
    val pointX: Float,
    @SerializedName("pointY")
    val pointY: Float
)
