/*
 * Gson payload pairing a From origin with the package-level To target, which holds numeric values.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class XyToXyModel(
    @SerializedName("from")
    val from: From,
    @SerializedName("to")
    val to: To
)
