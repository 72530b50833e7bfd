/* Stand-in for the beacon SDK (beacons are devices), not the real library: one telemetry packet heard from a beacon. */
package com.estimote.coresdk.recognition.packets;

public class EstimoteTelemetry {

    public final DeviceId deviceId;
    /** Battery charge in percent, or null when the beacon did not report it. */
    public final Integer batteryPercentage;

    public EstimoteTelemetry(DeviceId deviceId, Integer batteryPercentage) {
        this.deviceId = deviceId;
        this.batteryPercentage = batteryPercentage;
    }
}
