/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: receives location fixes and provider status. */
package com.alrirex.android.sdk;

import android.os.Bundle;

public interface IALocationListener {

    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
