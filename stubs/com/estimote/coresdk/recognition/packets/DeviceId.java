/* Stand-in for the beacon SDK (beacons are devices), not the real library: the identifier of a beacon, written as its hex id in square brackets. */
package com.estimote.coresdk.recognition.packets;

public final class DeviceId {

    private final String hex;

    public DeviceId(String hex) {
        this.hex = hex;
    }

    @Override
    public String toString() {
        return "[" + hex + "]";
    }
}
