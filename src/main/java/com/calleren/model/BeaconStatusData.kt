/*
 * Mutable Gson-mapped record of a beacon's status, with capitalized JSON keys.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * Plain class, so no equals, hashCode or copy are generated; batteryLife is non-null and defaults
 * to 0.
 */
class BeaconStatusData(
    @SerializedName("ApiKey")
    var apikey: String? = null,

    @SerializedName("Major")
    var major: String? = null,

    @SerializedName("Minor")
    var minor: String? = null,

    @SerializedName("UUID")
    var uuid: String? = null,

    @SerializedName("LastSeen")
    var lastSeen: String? = null,

    @SerializedName("BatteryLife")
    var batteryLife: Int = 0
)
