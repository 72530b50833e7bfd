/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: receives heading and orientation updates. */
package com.alrirex.android.sdk;

public interface IAOrientationListener {

    void onHeadingChanged(long timestamp, double heading);

    void onOrientationChange(long timestamp, double[] orientation);
}
