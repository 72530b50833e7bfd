/*
 * Holds positioning readings in a Parcelable object. One constructor copies altitude, accuracy,
 * bearing, floor certainty, floor level and time from an IALocation. Another takes x and y from a
 * PointF. Neither fills both groups, so the fields it skips stay at zero. Parcelling writes and
 * reads only x, y and altitude, in that order, so the other readings come back as zero after a
 * round trip.
 */
package com.calleren.model

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

import com.alrirex.android.sdk.IALocation

class IALocationSerialized : Parcelable {
    var pointX: Double = 0.0
        private set
    var pointY: Double = 0.0
        private set
    var timeStamp: Long = 0L
        private set
    var accuracy: Float = 0f
        private set
    var floorLevel: Int = 0
        private set
    var bearing: Float = 0f
        private set
    var altitude: Double = 0.0
        private set
    var floorCertainty: Float = 0f
        private set


    /**
     * Must read in the same order writeToParcel writes, or the values land in the wrong fields.
     */
    constructor(parcel: Parcel) {
        pointX = parcel.readDouble()
        pointY = parcel.readDouble()
        altitude = parcel.readDouble()
    }

    constructor(iaLocation: IALocation) {
        altitude = iaLocation.altitude
        accuracy = iaLocation.accuracy
        bearing = iaLocation.bearing
        floorCertainty = iaLocation.floorCertainty
        floorLevel = iaLocation.floorLevel
        timeStamp = iaLocation.time
    }

    constructor(iaLocation: IALocation?, pointF: PointF) {
        this.pointX = pointF.x.toDouble()
        this.pointY = pointF.y.toDouble()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(pointX)
        dest.writeDouble(pointY)
        dest.writeDouble(altitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IALocationSerialized> {
            override fun createFromParcel(parcel: Parcel): IALocationSerialized {
                return IALocationSerialized(parcel)
            }

            override fun newArray(size: Int): Array<IALocationSerialized?> {
                return arrayOfNulls(size)
            }
        }
    }

}
