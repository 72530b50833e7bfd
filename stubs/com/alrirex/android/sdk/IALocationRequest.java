/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: a request for location updates with default settings. */
package com.alrirex.android.sdk;

public class IALocationRequest {

    private IALocationRequest() {
    }

    public static IALocationRequest create() {
        return new IALocationRequest();
    }
}
