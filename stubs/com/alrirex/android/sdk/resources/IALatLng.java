/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: a WGS84 coordinate in degrees. */
package com.alrirex.android.sdk.resources;

import android.os.Parcel;
import android.os.Parcelable;

public class IALatLng implements Parcelable {

    public final double latitude;
    public final double longitude;

    public IALatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Reads latitude then longitude, the order writeToParcel writes them in. */
    public IALatLng(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IALatLng> CREATOR = new Creator<IALatLng>() {
        @Override
        public IALatLng createFromParcel(Parcel in) {
            return new IALatLng(in);
        }

        @Override
        public IALatLng[] newArray(int size) {
            return new IALatLng[size];
        }
    };
}
