/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: a region the device is in, either a floor plan or a venue. Built with floorPlan(...) or venue(...) by whoever plays the SDK. */
package com.alrirex.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.alrirex.android.sdk.resources.IAFloorPlan;

public class IARegion implements Parcelable {

    public static final int TYPE_FLOOR_PLAN = 1;
    public static final int TYPE_VENUE = 2;

    public interface Listener {

        void onEnterRegion(IARegion region);

        void onExitRegion(IARegion region);
    }

    private final int type;
    private final String id;
    private final IAFloorPlan floorPlan;

    private IARegion(int type, String id, IAFloorPlan floorPlan) {
        this.type = type;
        this.id = id;
        this.floorPlan = floorPlan;
    }

    /** A floor-plan region; its id is the floor plan's id. */
    public static IARegion floorPlan(IAFloorPlan floorPlan) {
        return new IARegion(TYPE_FLOOR_PLAN, floorPlan.getId(), floorPlan);
    }

    /** A venue region, which has no floor plan. */
    public static IARegion venue(String id) {
        return new IARegion(TYPE_VENUE, id, null);
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /** The floor plan of a floor-plan region; null for a venue. */
    public IAFloorPlan getFloorPlan() {
        return floorPlan;
    }

    @Override
    public String toString() {
        String typeName = type == TYPE_FLOOR_PLAN ? "floor plan" : type == TYPE_VENUE ? "venue" : "unknown";
        return "IARegion{type=" + typeName + ", id=" + id + "}";
    }

    private IARegion(Parcel in) {
        type = in.readInt();
        id = in.readString();
        floorPlan = in.readInt() != 0 ? IAFloorPlan.CREATOR.createFromParcel(in) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(id);
        if (floorPlan != null) {
            dest.writeInt(1);
            floorPlan.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IARegion> CREATOR = new Creator<IARegion>() {
        @Override
        public IARegion createFromParcel(Parcel in) {
            return new IARegion(in);
        }

        @Override
        public IARegion[] newArray(int size) {
            return new IARegion[size];
        }
    };
}
