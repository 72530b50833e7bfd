/*
 * Gson fills a geofence record for one floor plan: its integer X, Y and radius, a notification
 * title and message, a start and end time, date strings, visible days and a quick-link ID. Each
 * field starts at 0, false or null, so a key absent from the JSON keeps that starting value.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

class FloorGeofence {


    @SerializedName("ID")
    var id = 0

    @SerializedName("FloorPlanId")
    var floorPlanId = 0

    @SerializedName("FloorName")
    var floorName: String? = null

    @SerializedName("X")
    var x = 0

    @SerializedName("Y")
    var y = 0

    @SerializedName("Radius")
    var radius = 0

    @SerializedName("Title")
    var title: String? = null

    @SerializedName("Message")
    var message: String? = null

    @SerializedName("EndTime")
    var endTime = 0

    @SerializedName("StartTime")
    var startTime = 0

    @SerializedName("StartDateOfNotification")
    var startDate: String? = null

    @SerializedName("EndDateOfNotification")
    var endDate: String? = null

    @SerializedName("VisibleDays")
    var visibleDays: String? = null

    @SerializedName("QuickLinkID")
    var quickLinkID: String? = null

    @SerializedName("IsShowNotification")
    var isShowNotification = false

    @SerializedName("IsActive")
    var isActive = false

    @SerializedName("IAFloorPlanId")
    var iaFloorPlanId: String? = null
	
	/**
	 * This is an ordinary member function, not a constructor. It must be called on an instance
	 * that already exists, and it overwrites every field except isActive with its arguments.
	 */
	fun FloorGeofence(
        id: Int, floorPlanId: Int, floorName: String?, x: Int, y: Int,
        radius: Int, title: String?, message: String?, endTime: Int,
        startTime: Int, startDate: String?, endDate: String?,
        visibleDays: String?, quickLinkID: String?, isShowNotification: Int,
        iaFloorplanId: String?
    ) {
        this.id = id
        this.floorPlanId = floorPlanId
        this.floorName = floorName
        this.x = x
        this.y = y
        this.radius = radius
        this.title = title
        this.message = message
        this.endTime = endTime
        this.startTime = startTime
        this.startDate = startDate
        this.endDate = endDate
        this.visibleDays = visibleDays
        this.quickLinkID = quickLinkID
        // Only the value 1 gives true; 0, 2 or -1 all give false.
        this.isShowNotification = isShowNotification == 1
        // The parameter's lowercase "p" makes its name differ from the property's, so this
        // unqualified name still assigns the property.
        iaFloorPlanId = iaFloorplanId
    }
}
