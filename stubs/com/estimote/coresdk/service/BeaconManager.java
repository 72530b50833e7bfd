/* Stand-in for the beacon SDK (beacons are devices), not the real library.
 * There is no scanning service and no radio: connect() is ready at once, and telemetry comes only
 * from whoever plays the beacons. That is done through two hooks: instances(), every manager
 * created so far in creation order, and deliverTelemetries(...), which hands packets to the
 * telemetry listener while discovery is started. */
package com.estimote.coresdk.service;

import android.content.Context;

import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {

    public interface ServiceReadyCallback {

        void onServiceReady();
    }

    public interface TelemetryListener {

        void onTelemetriesFound(List<EstimoteTelemetry> telemetries);
    }

    private static final List<BeaconManager> INSTANCES = new CopyOnWriteArrayList<>();

    private volatile boolean discovering;
    private volatile TelemetryListener telemetryListener;

    public BeaconManager(Context context) {
        INSTANCES.add(this);
    }

    /** Test hook: every manager created so far, oldest first. */
    public static List<BeaconManager> instances() {
        return new ArrayList<>(INSTANCES);
    }

    /** There is no service to bind to, so the callback runs at once. */
    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    /** There is no service to unbind from; discovery ends with the connection. */
    public void disconnect() {
        discovering = false;
    }

    public void startTelemetryDiscovery() {
        discovering = true;
    }

    public void stopTelemetryDiscovery() {
        discovering = false;
    }

    public void setTelemetryListener(TelemetryListener listener) {
        telemetryListener = listener;
    }

    /**
     * Test hook: the beacons are heard. The listener gets a copy of the packets, but only while
     * discovery is started and a listener is set; otherwise the packets are dropped.
     */
    public void deliverTelemetries(List<EstimoteTelemetry> telemetries) {
        TelemetryListener listener = telemetryListener;
        if (discovering && listener != null) {
            listener.onTelemetriesFound(new ArrayList<>(telemetries));
        }
    }
}
