/*
 * Carries one position as a floor id plus x and y coordinates, named for Gson.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class From(

    @field:SerializedName("floorId")
    val floorId: Int,

    @field:SerializedName("pointX")
    val pointX: Float,

    @field:SerializedName("pointY")
    val pointY: Float
)
