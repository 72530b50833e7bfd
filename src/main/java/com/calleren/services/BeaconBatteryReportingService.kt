/*
 * Gathers battery levels of the beacons listed in a floor-map JSON while the service runs, then
 * reports them on destroy. onCreate connects the Estimote BeaconManager and starts telemetry
 * discovery once it is ready. onStartCommand supplies the JSON, and setTelemetryListener flattens
 * it into a beacon list and matches each telemetry device id against beacon identifiers. Matches
 * go into beaconDataMap, and onDestroy sends them as a BEACONS_REPORT broadcast followed by a
 * CALLBACK_TRACE_ID broadcast.
 */
package com.calleren.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.text.format.DateFormat

import com.estimote.coresdk.recognition.packets.EstimoteTelemetry
import com.estimote.coresdk.service.BeaconManager
import com.getcapacitor.JSObject
import com.google.gson.Gson
import com.calleren.model.BeaconStatusData
import com.calleren.model.BeaconsItem
import com.calleren.model.MapFloorBeacon
import com.calleren.utility.Constants
import com.calleren.utility.Utility

import java.util.Date
import java.util.HashMap

import org.json.JSONObject

class BeaconBatteryReportingService : Service() {
    var context: Context? = null
    var beaconManager: BeaconManager?=null
    /**
     * Holds the JSON from the mapFloorBeacon extra; onStartCommand sets it before
     * setTelemetryListener parses it.
     */
    var floorBeaconData: String = ""
    /**
     * The map is created on the first match, so it stays null when nothing matched and then no
     * report is sent.
     */
    var beaconDataMap:HashMap<String,BeaconStatusData>?=null
    override fun onCreate() {
        super.onCreate()
        context = this
        beaconManager =  BeaconManager(this)
        // connect is asynchronous, so discovery starts only in onServiceReady, possibly after the
        // listener is set.
        beaconManager!!.connect(object : BeaconManager.ServiceReadyCallback{
            override fun onServiceReady() {
                beaconManager!!.startTelemetryDiscovery()

            }
        })
    }
    fun setTelemetryListener(){

        // Each call builds a fresh list that the new listener closes over.
        val mListBeacons: ArrayList<BeaconsItem> = ArrayList()

        val gson = Gson()
        val newBeaconDataObject = gson.fromJson(floorBeaconData, MapFloorBeacon::class.java)
        newBeaconDataObject.data!!.forEach {
            it!!.beacons!!.forEach {
                mListBeacons.add(it)
            }

        }

        beaconManager!!.setTelemetryListener(object : BeaconManager.TelemetryListener{
            override fun onTelemetriesFound(telemetries: MutableList<EstimoteTelemetry>?) {
                telemetries!!.forEach {

                    val deviceId = it.deviceId.toString()
                    // Brackets are stripped so that, for example, "[abc]" compares as "abc"
                    // against a beacon identifier.
                    val id = deviceId
                        .replace("[", "")
                        .replace("]", "")


                    for (beacon in mListBeacons) {
                        // Both sides are trimmed and compared ignoring case, and break stops at
                        // the first matching beacon.
                        if (beacon.identifier != null && id.trim().equals(beacon.identifier!!.trim(), ignoreCase = true)) {
                            // The timestamp is this device's local time when the telemetry
                            // arrived.
                            val deviceDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", Date()).toString()

                            var beaconStatusData = BeaconStatusData(Utility.getApiKeyFromMetaData(context!!),beacon.major,beacon.minor,beacon.uUID,deviceDate,it.batteryPercentage)
                             if(beaconDataMap==null) {
                                 beaconDataMap = HashMap<String,BeaconStatusData>()
                             }
                            // Entries are keyed by the stripped id, so repeated telemetry
                            // overwrites and the report keeps one, the latest, per beacon.
                            beaconDataMap!!.put(id, beaconStatusData)
                            break
                        }
                    }

                }
            }

        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without the mapFloorBeacon extra, as on a sticky restart with no intent, no listener is
        // set and nothing is reported.
        floorBeaconData = intent?.getStringExtra("mapFloorBeacon") ?: return super.onStartCommand(intent, flags, startId)
        setTelemetryListener()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Discovery stops before the map is read, so the report covers what was gathered while
        // running.
        if(beaconManager!=null) {
            beaconManager!!.stopTelemetryDiscovery()
            beaconManager!!.disconnect()
        }
        if(beaconDataMap!=null && beaconDataMap!!.size>0){
            var dataJson: JSONObject = JSONObject()
            // The values are nested under detail as a JSON array string, not as a JSON array.
            dataJson.put("detail",Gson().toJson(beaconDataMap!!.values))

            Utility.sendBroadCast(Constants.BEACONS_REPORT,dataJson.toString(),context!!)
        }
        // This is sent on every destroy, whether or not a report went out.
        Utility.sendBroadCast(Constants.CALLBACK_TRACE_ID,JSObject().toString(),context!!)
    }
}
