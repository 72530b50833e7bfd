/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: extra information about a location manager's session. */
package com.alrirex.android.sdk;

public class IAExtraInfo {

    private final String traceId;

    IAExtraInfo(String traceId) {
        this.traceId = traceId;
    }

    public String getTraceId() {
        return traceId;
    }
}
