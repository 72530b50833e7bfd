/*
 * Gson-mapped request body pairing a string origin with a nested target whose coordinates and
 * floor id are all kept as strings.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class QLTOXYModel(
    @SerializedName("from")
    val from: String,
    @SerializedName("to")
    val to: To
) {
    /**
     * Inside this class, this nested To is used instead of the package-level To, which holds
     * numbers.
     */
    data class To(
        @SerializedName("pointX")
        val pointX: String,
        @SerializedName("pointY")
        val pointY: String,
        @SerializedName("floorId")
        val floorId: String
    )
}
