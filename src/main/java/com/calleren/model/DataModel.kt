/*
 * Holds a detail string plus optional floor, link and coordinate strings.
 */
package com.calleren.model

data class DataModel(
    var detail: String
) {
    var floorID: String? = null
    var quickLink: String? = null
    var pointX: String? = null
    var pointY: String? = null
}
