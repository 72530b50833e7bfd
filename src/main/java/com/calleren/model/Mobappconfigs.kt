/*
 * Holds app-wide configuration values read from JSON by Gson, with each property bound to its
 * capitalised JSON key through @SerializedName.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null and callers must null-check each value.
 */
data class Mobappconfigs(
    @SerializedName("EstimoteApptoken")
    val estimoteApptoken: String? = null,
    @SerializedName("ApiKey")
    val apiKey: String? = null,
    @SerializedName("BlobStoragePath")
    val blobStoragePath: String? = null,
    @SerializedName("AlriRexApiKey")
    val alriRexApiKey: String? = null,
    @SerializedName("AlriRexVenueId")
    val alriRexVenueId: String? = null,
    @SerializedName("SplashimageURL")
    val splashimageURL: String? = null,
    @SerializedName("CampusPolygon")
    val campusPolygon: String? = null,
    @SerializedName("HospitalName")
    val hospitalName: String? = null,
    @SerializedName("AlriRexApiSecret")
    val alriRexApiSecret: String? = null,
    @SerializedName("EstimoteAppId")
    val estimoteAppId: String? = null
)
