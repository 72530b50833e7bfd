/*
 * Adds an integer floor to a latitude/longitude pair. Equality, hashing and the text form all use
 * the three fields. Android Parcel support writes the parent's fields first and then the floor, so
 * the Parcel constructor must read them back in that same order.
 */
package com.alrirex.android.sdk.resources;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class IALatLngFloor extends IALatLng implements IALatLngFloorCompatible, Parcelable {

    public final int floor;

    public IALatLngFloor(IALatLng latLng, int floor) {
        // Reads the coordinates straight from latLng, so a null argument throws
        // NullPointerException.
        super(latLng.latitude, latLng.longitude);
        this.floor = floor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals this one.
        if (o == null || IALatLngFloor.class != o.getClass()) return false;
        IALatLngFloor that = (IALatLngFloor) o;
        // Double.compare treats NaN as equal to NaN and keeps 0.0 apart from -0.0, which matches
        // the boxed Double hashing used in hashCode.
        return Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.longitude, longitude) == 0 &&
                that.floor == this.floor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, floor);
    }

    @Override
    public String toString() {
        return "IALatLngFloor{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", floor=" + floor +
                '}';
    }

    @Override
    public IALatLngFloor getLatLngFloor() {
        return this;
    }

    public IALatLngFloor(double latitude, double longitude, int floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    public IALatLngFloor(Parcel in) {
        super(in);
        floor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(floor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances through this creator using the Parcel constructor.
     */
    public static final Creator<IALatLngFloor> CREATOR = new Creator<IALatLngFloor>() {
        @Override
        public IALatLngFloor createFromParcel(Parcel in) {
            return new IALatLngFloor(in);
        }

        @Override
        public IALatLngFloor[] newArray(int size) {
            return new IALatLngFloor[size];
        }
    };
}
