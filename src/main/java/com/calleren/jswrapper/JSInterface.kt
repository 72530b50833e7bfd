/*
 * Each annotated method passes its arguments unchanged to the MainActivity method of the same name
 * and returns that method's result through onUiThread. The bridge thread that calls in stays
 * blocked until the UI thread has run the call, so JavaScript gets the value synchronously. The
 * only state is the activity reference. Nothing here requires the methods to be called in any
 * order.
 */
package com.calleren.jswrapper

import android.os.Looper
import android.webkit.JavascriptInterface

import com.calleren.activities.MainActivity

import java.util.concurrent.FutureTask

/**
 * The web app's "androidCallback" object. WebView calls these methods on its own thread; each
 * one runs on the UI thread, because the activity's methods touch its window and make Handlers,
 * and returns what the activity returns.
 */
class JSInterface(private val activity: MainActivity) {

    /**
     * Runs call on the main thread and returns its result, or throws what it threw. The caller
     * waits however long the call takes; there is no timeout.
     */
    private fun <T> onUiThread(call: () -> T): T {
        // When already on the main thread, the call must run directly: posting it and then waiting
        // would block that same thread forever, so the task could never run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return call()
        }
        // The FutureTask keeps the call's result or exception until get reads it; an exception
        // surfaces from get wrapped in ExecutionException.
        val task = FutureTask(call)
        activity.runOnUiThread(task)
        // Blocks the JavaScript bridge thread, so a slow activity method also holds up further
        // calls from the web app.
        return task.get()
    }

    /**
     * Only methods carrying this annotation can be reached from JavaScript, so onUiThread stays
     * hidden; a new bridge method needs it too.
     */
    @JavascriptInterface
    fun passDataToWebApp(data: String): Boolean = onUiThread { activity.passDataToWebApp(data) }

    @JavascriptInterface
    fun portalData(jsonPortalParameter: String?) = onUiThread { activity.portalData(jsonPortalParameter) }

    @JavascriptInterface
    fun initializeCpp(jsonDataForCpp: String?) = onUiThread { activity.initializeCpp(jsonDataForCpp) }

    @JavascriptInterface
    fun updateCppData() = onUiThread { activity.updateCppData() }

    @JavascriptInterface
    fun cppStatus() = onUiThread { activity.cppStatus() }

    /**
     * Most return types here are inferred from the activity's methods, so changing an activity
     * signature changes what JavaScript receives.
     */
    @JavascriptInterface
    fun checkStatus(): Boolean = onUiThread { activity.checkStatus() }

    @JavascriptInterface
    fun getStatus(status: String): String = onUiThread { activity.getStatus(status) }

    @JavascriptInterface
    fun calculateSPCFromCPP(jsonStrFrmTo: String?) = onUiThread { activity.calculateSPCFromCPP(jsonStrFrmTo) }

    @JavascriptInterface
    fun getDirectionWithXY(jsonStrQl: String?) = onUiThread { activity.getDirectionWithXY(jsonStrQl) }

    @JavascriptInterface
    fun getDirectionWithQLTOXY(jsonStrQl: String?) = onUiThread { activity.getDirectionWithQLTOXY(jsonStrQl) }

    @JavascriptInterface
    fun getDirectionWithLatLng(jsonStrQl: String?) = onUiThread { activity.getDirectionWithLatLng(jsonStrQl) }

    @JavascriptInterface
    fun getDirectionWithXYToXY(jsonStr: String?) = onUiThread { activity.getDirectionWithXYToXY(jsonStr) }

    @JavascriptInterface
    fun passAPIKeyToWebApp() = onUiThread { activity.passAPIKeyToWebApp() }

    @JavascriptInterface
    fun registerGeofence(data: String?) = onUiThread { activity.registerGeofence(data) }

    @JavascriptInterface
    fun setLocalNotificationData(localNotificationData: String) =
        onUiThread { activity.setLocalNotificationData(localNotificationData) }

    @JavascriptInterface
    fun setBitmaskImagePath(jsonData: String) = onUiThread { activity.setBitmaskImagePath(jsonData) }

    @JavascriptInterface
    fun convertGPSCoordinatesToPoint(locationData: String) =
        onUiThread { activity.convertGPSCoordinatesToPoint(locationData) }

    @JavascriptInterface
    fun getLatLngToPnt(locationObj: String?) = onUiThread { activity.getLatLngToPnt(locationObj) }

    @JavascriptInterface
    fun getFloorPlanObj(floorplanObj: String) = onUiThread { activity.getFloorPlanObj(floorplanObj) }

    @JavascriptInterface
    fun restartIAService() = onUiThread { activity.restartIAService() }

    @JavascriptInterface
    fun startUserActivityService() = onUiThread { activity.startUserActivityService() }

    @JavascriptInterface
    fun stopUserActivityService() = onUiThread { activity.stopUserActivityService() }

    @JavascriptInterface
    fun startBeaconBatteryReporting() = onUiThread { activity.startBeaconBatteryReporting() }

    @JavascriptInterface
    fun stopBeaconBatteryReporting() = onUiThread { activity.stopBeaconBatteryReporting() }

    @JavascriptInterface
    fun unzipFile(data: String?) = onUiThread { activity.unzipFile(data) }

    @JavascriptInterface
    fun validateNearestParking(jsonStr: String) = onUiThread { activity.validateNearestParking(jsonStr) }

    @JavascriptInterface
    fun getNearestParking() = onUiThread { activity.getNearestParking() }

    @JavascriptInterface
    fun openGoogleMaps(jsonStr: String) = onUiThread { activity.openGoogleMaps(jsonStr) }

    @JavascriptInterface
    fun enableJSEvents() = onUiThread { activity.enableJSEvents() }

    @JavascriptInterface
    fun disableJSEvents() = onUiThread { activity.disableJSEvents() }

    @JavascriptInterface
    fun startSendingLocation() = onUiThread { activity.startSendingLocation() }
}
