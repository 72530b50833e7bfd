/*
 * Maps a JSON legend object to one nullable String property per entry, with Gson reading each
 * value by its exact key, spaces and capitals included.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so a key absent from the JSON leaves that property null instead
 * of failing the parse.
 */
data class LegendArray(

    @field:SerializedName("Gift Shop")
    val giftShop: String? = null,

    @field:SerializedName("Parking")
    val parking: String? = null,

    @field:SerializedName("Fire Escape")
    val fireEscape: String? = null,

    @field:SerializedName("Information")
    val information: String? = null,

    @field:SerializedName("Coffee")
    val coffee: String? = null,

    @field:SerializedName("ER")
    val eR: String? = null,

    @field:SerializedName("Entrance")
    val entrance: String? = null,

    @field:SerializedName("Pharmacy")
    val pharmacy: String? = null,

    @field:SerializedName("Stairs")
    val stairs: String? = null,

    @field:SerializedName("Valet")
    val valet: String? = null,

    @field:SerializedName("Handicapped")
    val handicapped: String? = null,

    @field:SerializedName("Kiosk")
    val kiosk: String? = null,

    @field:SerializedName("Dining")
    val dining: String? = null,

    @field:SerializedName("Restrooms")
    val restrooms: String? = null
)
