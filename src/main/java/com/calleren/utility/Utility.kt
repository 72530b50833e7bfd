/*
 * Groups stateless Android helpers for manifest meta-data, permission and device-state checks,
 * asset reading, zip extraction, coordinate parsing and point-in-polygon tests. Most helpers catch
 * their own exceptions and return a fallback instead of throwing: an empty string, null, false or
 * a partial list. Extraction runs from unzipFile through unzip to dirChecker. Logging goes through
 * showLog, which is gated by Constants.isLoggingEnabled. The one piece of mutable state is
 * currentLatLngCalls, which drives currentLatLng's fixed sequence of points.
 */
package com.calleren.utility

import android.Manifest
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Environment
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object Utility {
    @JvmStatic
    val myServiceRunning: Boolean = false

    /**
     * A null context, an unknown package or a missing meta-data bundle throws inside the try, and
     * the method returns the empty string. A missing key yields the text "null", because toString
     * is called on the nullable result of getString.
     */
    fun getApiKeyFromMetaData(context: Context?): String? {
        var apiKey = ""
        try {
            val ai = context!!.packageManager.getApplicationInfo(context.packageName,
                PackageManager.GET_META_DATA)
            apiKey = ai.metaData.getString("com.logicjunction.android.sdk.API_KEY").toString()

        } catch (e: PackageManager.NameNotFoundException) {
            // do nothing as key is empty
        } catch (e: NullPointerException) {
            // do nothing as key is empty
        }
        return apiKey
    }

    /**
     * Works like getApiKeyFromMetaData but reads any caller-given meta-data key, with the same
     * empty-string and "null" outcomes.
     */
    fun getMetaDataValue(context: Context?, key: String): String? {
        var value = ""
        try {
            val ai = context!!.packageManager.getApplicationInfo(context.packageName,
                PackageManager.GET_META_DATA)
            value = ai.metaData.getString(key).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            // do nothing as key is empty
        } catch (e: NullPointerException) {
            // do nothing as key is empty
        }
        return value
    }

    fun showLog(tag: String, msg: String) {
        if (Constants.isLoggingEnabled) {
            Log.d(tag, msg)
        }
    }
    // check if service running or not
    @JvmStatic
    fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        // getRunningServices(Int.MAX_VALUE) asks for every running service, and the match is an
        // exact comparison of fully qualified class names.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) return true.also { Log.i("Service status", "Running") }
        }
        Log.i("Service status", "Not running")
        return false
    }

    fun checkBackgroundLocationPermissionStatus(context: Context?):Boolean {
        // PermissionChecker also takes app-op denials into account, and any result other than
        // PERMISSION_GRANTED returns false.
        val result = PermissionChecker.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    // get Json from asset folder
    fun loadJSONFromAsset(fileName: String, context: Context): String? {
        return try {
            // Reads the whole asset into one string, and use closes the reader even if reading
            // throws.
            context.assets.open(fileName).bufferedReader().use { it.readText() }

        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }
    }

    fun containsLocation(point: LatLng, polygon: List<LatLng>, geodesic: Boolean): Boolean {
        // Any exception from PolyUtil, for example on a malformed polygon, is reported as "not
        // inside".
        try {
            return PolyUtil.containsLocation(
                point,
                polygon,
                geodesic
            )
        } catch (e: Exception) {
        }
        return false
    }

    fun campusPolyLocation(): ArrayList<LatLng?>? {
        val polyLocCampus = ArrayList<LatLng?>()

        // The last point repeats the first, so the ring is closed explicitly.
        polyLocCampus.add(LatLng(28.432128,77.319274))
        polyLocCampus.add(LatLng(28.432383,77.324982))
        polyLocCampus.add(LatLng(28.429722,77.325969))
        polyLocCampus.add(LatLng(28.429307,77.319499))
        polyLocCampus.add (LatLng(28.432128,77.319274))

        return polyLocCampus
    }
    fun buildingPolyLocation(): ArrayList<LatLng?>? {
        val polyLocCampus = ArrayList<LatLng?>()

        // Closed the same way as the campus ring, with the first point repeated at the end.
        polyLocCampus.add(LatLng(28.431612,77.320623))
        polyLocCampus.add(LatLng(28.432124,77.323992))
        polyLocCampus.add(LatLng(28.430605,77.324754))
        polyLocCampus.add(LatLng(28.429859,77.320827))
        polyLocCampus.add (LatLng(28.431612,77.320623))

        return polyLocCampus
    }
    /**
     * Counter shared across calls to currentLatLng, and it is not reset anywhere else in this
     * object.
     */
    var currentLatLngCalls: Int = 0
    fun currentLatLng(): LatLng? {
        // Trace: calls 1–2 return the first point, calls 3–5 the last point and calls 6–7 the
        // middle point. Call 8 resets the counter to 1 and still returns the middle point, so call
        // 9 counts as 2 and returns the first point. From then on the cycle is 1, 3 and 3 calls
        // long.
        currentLatLngCalls=currentLatLngCalls.plus(1)
        if(currentLatLngCalls>5) {
            if(currentLatLngCalls==8) currentLatLngCalls=1
            return LatLng(28.431216, 77.322941)
        }
        if(currentLatLngCalls<=2) {
            return LatLng(28.434416, 77.320151)
        }
        return LatLng(28.431671, 77.319947)
    }

    fun getStoragePath(context: Context): String? {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // Points to the app-specific external files root, and the !! throws if the system
            // returns null for it.
            return context.getExternalFilesDir("")!!.absolutePath
        }
        return null
    }

    fun isBluetoothAvailable(): Boolean {
        // A null adapter means the device has no Bluetooth, and it is reported the same as
        // Bluetooth being switched off.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    fun isGpsEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: java.lang.Exception) {
        }

        // Returns true when either the GPS or the network provider is on, and a provider whose
        // check throws counts as off.
        return if (!gpsEnabled && !networkEnabled) {
            false
        } else {
            true
        }
    }

    fun getWifiState(context: Context): Boolean {
        val wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    fun sendBroadCast(callBack: String, data: String, context: Context) {
        val intent = Intent()
        // Same action and extra keys as UtilityTransition.sendLocalBroadCastEvent, so one receiver
        // can handle both kinds of event.
        intent.action = Constants.INTENT_ACTION
        intent.putExtra("callback_type", callBack)
        intent.putExtra("data", data)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun unzipFile(context: Context, zipFile: String?, destination: String?, isFromAssets: Boolean) {
        showLog("unzip", "started")
        var dst: String? = destination
        try {
            // A null or empty destination falls back to the app's internal files directory.
            if (null == dst || dst.isEmpty()) {
                dst = context.filesDir.absolutePath
            }
            val inputStream = if (isFromAssets) {
                context.assets.open(zipFile!!)
            } else {
                FileInputStream(zipFile)
            }
            unzip(inputStream, dst)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun unzip(stream: InputStream?, destination: String?) {
        dirChecker(destination, "")
        // The 10 KiB buffer is reused for every entry.
        val buffer = ByteArray(1024 * 10)
        try {
            val zin = ZipInputStream(stream)
            // entries must stay inside the destination folder
            val destDir = File(destination, "").canonicalPath + File.separator
            var ze: ZipEntry? = null
            // nextEntry returns null after the last entry, which ends the loop.
            while (zin.nextEntry.also { ze = it } != null) {
                if (!File(destination, ze!!.name).canonicalPath.startsWith(destDir)) {
                    continue
                }
                if (ze!!.isDirectory) {
                    dirChecker(destination, ze!!.name)
                } else {
                    val f = File(destination, ze!!.name)
                    // Files that already exist are left untouched and their entry data is skipped.
                    // A file whose folder was not created by an earlier directory entry makes
                    // createNewFile throw, which ends the whole extraction in the catch below.
                    if (!f.exists()) {
                        val created = f.createNewFile()
                        if (created) {
                            FileOutputStream(f).use { fout ->
                                var count: Int
                                // Reading from the ZipInputStream stops at the end of the current
                                // entry, so each file gets only its own bytes.
                                while (zin.read(buffer).also { count = it } != -1) {
                                    fout.write(buffer, 0, count)
                                }
                            }
                            zin.closeEntry()
                        }
                    }
                }
            }
            zin.close()
            showLog("unzip", "ended")
        } catch (e: Exception) {
            showLog("unzip", "unzip failed")
            e.printStackTrace()
        } finally {
            // Closes the archive's stream after a failure too. After zin.close() it is closed
            // already, and closing it again does nothing.
            stream?.close()
        }
    }

    private fun dirChecker(destination: String?, dir: String) {
        val f = File(destination, dir)
        // mkdirs also creates missing parent folders, and a failure is only logged.
        if (!f.isDirectory) {
            val make = f.mkdirs()
            if (!make) {
                showLog("unzip", "Failed to create folder " + f.name)
            }
        }
    }

    /**
     * Expects space-separated "lat,lng" pairs. For example, "1.5,2.5 3,4" gives two points. The
     * first malformed pair stops parsing, and the points read so far are returned; the result is
     * never null.
     */
    fun convertStringCoordsToLatLng(coord: String?): ArrayList<LatLng?>? {
        val listLatLng = ArrayList<LatLng?>()
        try {
            if (!coord.isNullOrEmpty()) {
                val ll: List<String> = coord.split(" ")
                for (latLong in ll) {
                    val lattemp = latLong.split(",")[0].toDouble()
                    val longTemp = latLong.split(",")[1].toDouble()
                    listLatLng.add(LatLng(lattemp, longTemp))

                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return listLatLng

    }

    fun hasPermissions(
        context: Context?,
        vararg permissions: String?
    ): Boolean {
        // A null context counts as having every permission, and an empty permission list also
        // returns true.
        if (context == null) return true
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    permission!!
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Stops at the first permission that is not granted, and a null entry throws
                // because of the !!.
                return false
            }
        }
        return true
    }
}
