/*
 * Wraps either a PointF pair or a latitude/longitude pair, with a dead-zone flag, so it can be
 * written into a Parcel. Both sources are widened into the same two doubles, so the object itself
 * does not record which kind of point it holds.
 */
package com.calleren.model

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

import com.alrirex.android.sdk.resources.IALatLng

class IALocationLatLng : Parcelable {

    /**
     * Defaults to true, but every constructor overwrites it.
     */
    var isDeadZone: Boolean = true
        private set
    var pointX: Double = 0.0
        private set
    var pointY: Double = 0.0
        private set

    constructor(pointF: PointF, isDeadZone: Boolean) {
        this.pointX = pointF.x.toDouble()
        this.pointY = pointF.y.toDouble()
        this.isDeadZone = isDeadZone
    }

    /**
     * Latitude goes into pointX and longitude into pointY.
     */
    constructor(latLong: IALatLng, isDeadZone: Boolean) {
        this.pointX = latLong.latitude
        this.pointY = latLong.longitude
        this.isDeadZone = isDeadZone
    }

    /**
     * Reads in the order writeToParcel writes: x, y, then the flag.
     */
    constructor(parcel: Parcel) {
        this.pointX = parcel.readDouble()
        this.pointY = parcel.readDouble()
        this.isDeadZone = parcel.readInt() > 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IALocationLatLng> {
            override fun createFromParcel(parcel: Parcel): IALocationLatLng {
                return IALocationLatLng(parcel)
            }

            override fun newArray(size: Int): Array<IALocationLatLng?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(this.pointX)
        dest.writeDouble(this.pointY)
        // The Boolean is stored as 1 or 0, and the Parcel constructor turns any value above zero
        // back into true.
        dest.writeInt(if (isDeadZone) 1 else 0)
    }
}
