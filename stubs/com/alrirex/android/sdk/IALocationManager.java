/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library.
 * There is no device or cloud service behind it: the manager only keeps the listeners registered
 * with it and never produces fixes, regions or headings itself. Whoever plays the SDK calls the
 * listeners directly. Each manager gets its own random trace id when created. */
package com.alrirex.android.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class IALocationManager {

    public static final String EXTRA_API_KEY = "com.alrirex.android.sdk.EXTRA_API_KEY";
    public static final String EXTRA_API_SECRET = "com.alrirex.android.sdk.EXTRA_API_SECRET";

    private final IAExtraInfo extraInfo;
    private final Set<IALocationListener> locationListeners = new CopyOnWriteArraySet<>();
    private final Set<IARegion.Listener> regionListeners = new CopyOnWriteArraySet<>();
    private final Set<IAOrientationListener> orientationListeners = new CopyOnWriteArraySet<>();

    private IALocationManager() {
        this.extraInfo = new IAExtraInfo(UUID.randomUUID().toString());
    }

    public static IALocationManager create(Context context) {
        return new IALocationManager();
    }

    /** The extras may carry EXTRA_API_KEY and EXTRA_API_SECRET; with no cloud service they are not used. */
    public static IALocationManager create(Context context, Bundle extras) {
        return new IALocationManager();
    }

    public void requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        locationListeners.add(listener);
    }

    public void removeLocationUpdates(IALocationListener listener) {
        locationListeners.remove(listener);
    }

    public void registerRegionListener(IARegion.Listener listener) {
        regionListeners.add(listener);
    }

    public void unregisterRegionListener(IARegion.Listener listener) {
        regionListeners.remove(listener);
    }

    public void registerOrientationListener(IAOrientationRequest request, IAOrientationListener listener) {
        orientationListeners.add(listener);
    }

    public void unregisterOrientationListener(IAOrientationListener listener) {
        orientationListeners.remove(listener);
    }

    /** Releases every listener still registered. */
    public void destroy() {
        locationListeners.clear();
        regionListeners.clear();
        orientationListeners.clear();
    }

    public IAExtraInfo getExtraInfo() {
        return extraInfo;
    }
}
