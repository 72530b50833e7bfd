/*
 * Maps the JSON key "polygon" to one nullable string through Gson.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class Details(

    @field:SerializedName("polygon")
    val polygon: String? = null
)
