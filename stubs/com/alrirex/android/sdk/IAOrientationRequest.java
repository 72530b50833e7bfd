/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: a request for orientation updates; changes smaller than the sensitivities (degrees) produce no callback. */
package com.alrirex.android.sdk;

public class IAOrientationRequest {

    private final double headingSensitivity;
    private final double orientationSensitivity;

    public IAOrientationRequest(double headingSensitivity, double orientationSensitivity) {
        this.headingSensitivity = headingSensitivity;
        this.orientationSensitivity = orientationSensitivity;
    }
}
