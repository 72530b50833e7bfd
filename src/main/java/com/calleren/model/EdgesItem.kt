/*
 * Gson reads one edge into nullable StartPoint and EndPoint strings.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class EdgesItem(

    @field:SerializedName("StartPoint")
    val startPoint: String? = null,

    @field:SerializedName("EndPoint")
    val endPoint: String? = null
)
