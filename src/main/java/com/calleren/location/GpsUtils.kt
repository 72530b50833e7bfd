/*
 * Checks whether the GPS provider is on and, if it is off, asks Play services to check the
 * location settings, possibly showing the system dialog that enables them. turnGPSOn reports to an
 * optional onGpsListener: true at once when GPS is already on, false after the enable dialog is
 * launched. The user's answer reaches the host Activity's result callback with request code
 * AppConstants.GPS_REQUEST. The context must be an Activity, because it is cast to one for the
 * task listeners and for the resolution.
 */
package com.calleren.location

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.location.LocationManager
import android.util.Log
import android.widget.Toast

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

//Class for turning and checking location settings
class GpsUtils(private val context: Context) {
    //location manager
    private val locationManager:LocationManager=context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    //settingclinet instance
    private val mSettingsClient:SettingsClient=LocationServices.getSettingsClient(context)
    //locationrequest instance
    private val locationRequest:LocationRequest=LocationRequest.create()
    //location settings request instance
    private val mLocationSettingsRequest:LocationSettingsRequest=LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()

    //checks the gps provider and asks the user to turn it on when it is off
    fun turnGPSOn(onGpsListener: onGpsListener?){
        // GPS already on: true is reported immediately and no settings request is sent. A null
        // listener simply gets nothing.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            onGpsListener?.gpsStatus(true);
        }else{
            // The check uses a LocationRequest with default settings, so it only tests what that
            // default request needs.
            val task: Task<LocationSettingsResponse> =mSettingsClient.checkLocationSettings(mLocationSettingsRequest)

            // Listeners scoped to the Activity are dropped when it stops. A non-Activity context
            // throws ClassCastException here.
            task
                .addOnSuccessListener(context as Activity){
                    //locationRequest is successfull
                }.addOnFailureListener(context as Activity){
                    val statusCode=(it as ApiException).statusCode
                    // RESOLUTION_REQUIRED means a dialog can fix the settings, while
                    // SETTINGS_CHANGE_UNAVAILABLE means it cannot. Any other status code takes no
                    // action.
                    when(statusCode){
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            try {
                                // This failure carries the PendingIntent for the settings dialog.
                                val resultResolution=it as ResolvableApiException
                                // Shows the dialog. The answer arrives later with request code
                                // 1001.
                                resultResolution.startResolutionForResult(context as Activity,AppConstants.GPS_REQUEST)
                                // GPS stays off while the dialog waits for the user's answer.
                                onGpsListener?.gpsStatus(false)
                            }catch (sendIntentException:IntentSender.SendIntentException){
                                // If the dialog can't be launched, only this log line is written
                                // and onGpsListener is not called.
                                Log.i(ContentValues.TAG,"PendingIntent unable to execute request.")

                            }catch (exception:Exception){

                            }
                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE->{
                            // The user is told through the log and a long toast to fix the
                            // settings manually. onGpsListener is not called.
                            Log.e(
                                ContentValues.TAG,
                                "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings."
                            )
                            Toast.makeText(
                                context, "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.", Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
        }

    }

    //gps request interface
    interface onGpsListener{
        /**
         * Receives true when GPS was already on, and false once the enable dialog has started.
         */
        fun gpsStatus(isGPSEnable:Boolean)
    }
}
