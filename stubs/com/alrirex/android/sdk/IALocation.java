/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: one location fix. Built with IALocation.Builder by whoever plays the SDK; values not set stay 0 and the region stays null. */
package com.alrirex.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class IALocation implements Parcelable {

    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float bearing;
    private int floorLevel;
    private float floorCertainty;
    private long time;
    private IARegion region;

    private IALocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getBearing() {
        return bearing;
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    public float getFloorCertainty() {
        return floorCertainty;
    }

    public long getTime() {
        return time;
    }

    /** The region the fix was made in, or null. */
    public IARegion getRegion() {
        return region;
    }

    public static class Builder {

        private double latitude;
        private double longitude;
        private IARegion region;

        public Builder withLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder withLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder withRegion(IARegion region) {
            this.region = region;
            return this;
        }

        public IALocation build() {
            IALocation location = new IALocation();
            location.latitude = latitude;
            location.longitude = longitude;
            location.region = region;
            return location;
        }
    }

    private IALocation(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        accuracy = in.readFloat();
        bearing = in.readFloat();
        floorLevel = in.readInt();
        floorCertainty = in.readFloat();
        time = in.readLong();
        region = in.readInt() != 0 ? IARegion.CREATOR.createFromParcel(in) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(accuracy);
        dest.writeFloat(bearing);
        dest.writeInt(floorLevel);
        dest.writeFloat(floorCertainty);
        dest.writeLong(time);
        if (region != null) {
            dest.writeInt(1);
            region.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IALocation> CREATOR = new Creator<IALocation>() {
        @Override
        public IALocation createFromParcel(Parcel in) {
            return new IALocation(in);
        }

        @Override
        public IALocation[] newArray(int size) {
            return new IALocation[size];
        }
    };
}
