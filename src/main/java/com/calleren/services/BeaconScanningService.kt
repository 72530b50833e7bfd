/*
 * onCreate builds the beacon manager, registers the telemetry listener, and starts discovery only
 * once the manager reports it is connected. Each onStartCommand reads the map JSON from
 * mapFloorBeacon and flattens it into mapBeacons, which the listener checks. Until the first
 * start, that list is empty and every packet is ignored. Each matching packet goes to
 * onBeaconFound; a subclass may change both the map's source and what a match does. onDestroy
 * stops discovery and disconnects.
 */
package com.calleren.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry
import com.estimote.coresdk.service.BeaconManager
import com.google.gson.Gson
import com.calleren.model.BeaconsItem
import com.calleren.model.MapFloorBeacon
import com.calleren.storage.PrefUtils
import com.calleren.utility.Constants
import com.calleren.utility.Utility

/**
 * Discovers beacon telemetry and broadcasts each packet that matches a beacon of the map, whose
 * floors startBeaconService saves under the preference "beacon_data".
 */
open class BeaconScanningService : Service() {
    /**
     * Created in onCreate, so it is null only before that.
     */
    private var beaconManager: BeaconManager? = null
    /**
     * Every beacon of every floor in one list; each start replaces it whole.
     */
    private var mapBeacons: List<BeaconsItem> = ArrayList()

    override fun onCreate() {
        super.onCreate()
        beaconManager = BeaconManager(this)
        beaconManager!!.setTelemetryListener(object : BeaconManager.TelemetryListener {
            override fun onTelemetriesFound(telemetries: MutableList<EstimoteTelemetry>?) {
                // A null list of telemetries is skipped.
                telemetries?.forEach { telemetry ->
                    // Matched as BeaconBatteryReportingService does: the device id without
                    // brackets, trimmed, against the beacon's identifier, ignoring case.
                    val id = telemetry.deviceId.toString().replace("[", "").replace("]", "").trim()
                    // Only the first matching entry is used, so a beacon listed twice in the map
                    // gives one callback per packet.
                    val beacon = mapBeacons.firstOrNull {
                        // Beacons without an identifier never match; an identifier of " ABC "
                        // matches a packet id of "abc".
                        it.identifier != null && id.equals(it.identifier.trim(), ignoreCase = true)
                    }
                    if (beacon != null) {
                        onBeaconFound(beacon)
                    }
                }
            }
        })
        // Discovery can start only after the connection is ready, so the call sits inside this
        // callback.
        beaconManager!!.connect(object : BeaconManager.ServiceReadyCallback {
            override fun onServiceReady() {
                beaconManager!!.startTelemetryDiscovery()
            }
        })
    }

    /**
     * This version ignores the intent and always reads the saved preference, so it also works when
     * Android restarts the service with no intent.
     */
    protected open fun mapFloorBeacon(intent: Intent?): String? {
        return PrefUtils.with(this, Constants.PREF_NAME, Context.MODE_PRIVATE).getString("beacon_data", "")
    }

    protected open fun onBeaconFound(beacon: BeaconsItem) {
        Utility.sendBroadCast(Constants.BEACON_FOUND, Gson().toJson(beacon), this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null parse result, or null data or beacon lists, leaves mapBeacons empty rather than
        // failing. For example, floors holding 1 and 2 beacons give a list of 3.
        val map = Gson().fromJson(mapFloorBeacon(intent), MapFloorBeacon::class.java)
        mapBeacons = map?.data.orEmpty().flatMap { it.beacons.orEmpty() }
        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Both calls use ?. because the manager may not exist if onCreate did not finish.
        beaconManager?.stopTelemetryDiscovery()
        beaconManager?.disconnect()
    }
}
