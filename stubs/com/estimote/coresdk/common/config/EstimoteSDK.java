/* Stand-in for the beacon SDK (beacons are devices, reached through a cloud account), not the real library: keeps the app credentials it is initialized with. */
package com.estimote.coresdk.common.config;

import android.content.Context;

public final class EstimoteSDK {

    /** The credentials from the last initialize call; null before any call. */
    public static volatile String appId;
    public static volatile String appToken;

    private EstimoteSDK() {
    }

    public static void initialize(Context context, String appId, String appToken) {
        EstimoteSDK.appId = appId;
        EstimoteSDK.appToken = appToken;
    }
}
