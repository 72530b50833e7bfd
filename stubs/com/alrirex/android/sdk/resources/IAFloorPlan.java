/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: a floor-plan image placed on the map.
 * The placement is a pair of affine transforms, each six numbers:
 *   pixelToWgs: lat = p0*x + p1*y + p2, lng = p3*x + p4*y + p5
 *   wgsToPixel: x = m0*lat + m1*lng + m2, y = m3*lat + m4*lng + m5
 * where (x, y) is an image pixel, x to the right and y down. The second is the inverse of the first. */
package com.alrirex.android.sdk.resources;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class IAFloorPlan implements Parcelable {

    private final String id;
    private final String name;
    private final String url;
    private final int width;
    private final int height;
    private final int floorLevel;
    private final double[] pixelToWgs;
    private final double[] wgsToPixel;

    public IAFloorPlan(String id, String name, String url, int width, int height, int floorLevel,
                       double[] pixelToWgs, double[] wgsToPixel) {
        if (pixelToWgs == null || pixelToWgs.length != 6 || wgsToPixel == null || wgsToPixel.length != 6) {
            throw new IllegalArgumentException("each transform needs six numbers");
        }
        this.id = id;
        this.name = name;
        this.url = url;
        this.width = width;
        this.height = height;
        this.floorLevel = floorLevel;
        this.pixelToWgs = pixelToWgs.clone();
        this.wgsToPixel = wgsToPixel.clone();
    }

    public String getId() {
        return id;
    }

    /**
     * The compass bearing, in degrees clockwise from north in [0, 360), of the image's up
     * direction (decreasing y), taken from pixelToWgs at the image centre.
     */
    public float getBearing() {
        double centreLat = pixelToWgs[0] * width / 2.0 + pixelToWgs[1] * height / 2.0 + pixelToWgs[2];
        double north = -pixelToWgs[1];
        double east = -pixelToWgs[4] * Math.cos(Math.toRadians(centreLat));
        float degrees = (float) Math.toDegrees(Math.atan2(east, north));
        if (degrees < 0f) {
            degrees += 360f;
        }
        return degrees >= 360f ? degrees - 360f : degrees;
    }

    /** The image pixel at the given coordinate, from wgsToPixel. */
    public PointF coordinateToPoint(IALatLng coordinate) {
        double x = wgsToPixel[0] * coordinate.latitude + wgsToPixel[1] * coordinate.longitude + wgsToPixel[2];
        double y = wgsToPixel[3] * coordinate.latitude + wgsToPixel[4] * coordinate.longitude + wgsToPixel[5];
        return new PointF((float) x, (float) y);
    }

    private IAFloorPlan(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
        floorLevel = in.readInt();
        pixelToWgs = in.createDoubleArray();
        wgsToPixel = in.createDoubleArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(floorLevel);
        dest.writeDoubleArray(pixelToWgs);
        dest.writeDoubleArray(wgsToPixel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IAFloorPlan> CREATOR = new Creator<IAFloorPlan>() {
        @Override
        public IAFloorPlan createFromParcel(Parcel in) {
            return new IAFloorPlan(in);
        }

        @Override
        public IAFloorPlan[] newArray(int size) {
            return new IAFloorPlan[size];
        }
    };
}
