/* Stand-in for the indoor-positioning SDK (a device and cloud service), not the real library: anything that can be read as a coordinate with a floor. */
package com.alrirex.android.sdk.resources;

public interface IALatLngFloorCompatible {

    IALatLngFloor getLatLngFloor();
}
