/*
 * Gson-mapped object that holds one optional string under the JSON key test.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class CustomEvents(
    @SerializedName("test")
    val test: String? = null
)
