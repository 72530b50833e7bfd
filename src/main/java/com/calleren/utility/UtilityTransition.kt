/*
 * Turns location fixes into campus and building transition events sent as local broadcasts.
 * boundingBoxOnLocationChanged picks the campus test or the building test from three flags in
 * Constants. The broadcast helpers update those flags, so each fix decides how the next one is
 * routed. setContext must be given a non-null context before the first event, because
 * sendLocalBroadCastEvent dereferences mContext with !!.
 */
package com.calleren.utility

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.calleren.utility.Utility.showLog

object UtilityTransition {

    @JvmStatic
    var mContext: Context? = null

    /**
     * Clearing all three flags routes the next fix through the campus check and lets its inside or
     * outside event fire again.
     */
    fun initDefaultValue() {
        Constants.isUserOutsideCampus = false
        Constants.isUserInsideCampus = false
        Constants.isUserInsideBuilding = false
    }

    fun setContext(context: Context?) {
        mContext = context
    }

    fun boundingBoxOnLocationChanged(latitude: Double, longitude: Double, accuracy: Float) {
        showLog("locationchanged","outSide: "+ Constants.isUserOutsideCampus+"campus:  "+Constants.isUserInsideCampus+" building:  "+Constants.isUserInsideBuilding)
        // While the user is not marked inside the campus or a building, only the campus polygon
        // matters. Otherwise the building check also detects leaving the campus.
        if (!Constants.isUserInsideCampus && !Constants.isUserInsideBuilding) {
            boundingBoxForCampusArea(latitude, longitude, accuracy)
        } else {
            boundingBoxForBuilding(latitude, longitude, accuracy,false)
        }


    }

    /**
     *  inside campus area or not
     *  if gps accuracy is 10 or less GPS could be trusted, else a location near the campus border is treated as inside
     */
    private fun boundingBoxForCampusArea(latitude: Double, longitude: Double, accuracy: Float) {
        val isInsideCampus = PolyUtil.containsLocation(
            LatLng(latitude, longitude),
            Constants.polyLocCampus,
            true
        )
        showLog("locationchanged","inside campus $isInsideCampus first time call ${Constants.isAroundCampus}")
        Constants.isAroundCampus = false
        if (isInsideCampus) {
            userInsideCampusBroadcast( latitude, longitude)
        }else{
            if(!Constants.isAroundCampus) {
                // Trace: a fix 30 m outside the border with accuracy 25 is within 50 m of an edge,
                // so it counts as inside. The same fix with accuracy 8 is reported as outside. An
                // accuracy of exactly 10 counts as accurate here.
                if (accuracy > 10) {
                    val isAroundCampus = isAroundCampusPolygon(latitude, longitude)
                    if (isAroundCampus) {
                        Constants.isAroundCampus = true
                        userInsideCampusBroadcast(latitude, longitude)
                    } else {
                        userOutSideCampusBroadcast( latitude, longitude)
                    }
                } else {
                    userOutSideCampusBroadcast( latitude, longitude)
                }
            }
        }
    }

    /**
     *  inside building or not
     *  leaving the building or the campus is only trusted when accuracy is below 10
     */
    private fun boundingBoxForBuilding(latitude: Double, longitude: Double, accuracy: Float,fromIAService:Boolean ) {
        val isInsideCampus = PolyUtil.containsLocation(
            LatLng(latitude, longitude),
            Constants.polyLocCampus,
            true
        )

        showLog("locationchanged","lat gps $latitude long gps $longitude : $isInsideCampus")
        if (isInsideCampus) {
            val isInsideBuilding = checkBoundingBOxForEachBuilding(latitude, longitude)
            showLog("locationchanged","inside Campus $isInsideCampus and Building $isInsideBuilding")
            Constants.isUserInsideCampus = true
            // INSIDE_BUILDING_AREA_CALLBACK is sent on every fix inside a building, with no
            // deduplication.
            if (isInsideBuilding) {
                Constants.isUserInsideBuilding = true
                sendLocalBroadCastEvent(Constants.INSIDE_BUILDING_AREA_CALLBACK,latitude, longitude)
            } else if(Constants.isUserInsideBuilding && accuracy < 10 ) {
                showLog("locationchanged"," in Campus $isInsideCampus and Building $isInsideBuilding")
                userInsideCampusBroadcast( latitude, longitude)
            }
            return
        }
        // Inaccurate fixes outside the campus are ignored and leave the flags unchanged.
        if(accuracy<10) {
            showLog("locationchanged"," out Campus $isInsideCampus and Building ${Constants} isUserInsideBuildingArea")
            userOutSideCampusBroadcast( latitude, longitude)
        }
    }


    fun checkBoundingBOxForEachBuilding(latitude: Double,longitude: Double):Boolean{
        // A null building list yields false, and the method returns at the first polygon that
        // contains the point.
        Constants.polyLocBuilding?.forEach{
            if(PolyUtil.containsLocation(LatLng(latitude, longitude), it, true))
                return true
        }
        return false
    }





    /**
     *   if user outside campus area then send broadcast with outside callback; if user again is out of campus it will ignore
     *   because we already posted event so we dont need to post another time .
     *   this call back is posted once till user comes inside the campus
     *
     */
    private fun userOutSideCampusBroadcast( latitude: Double, longitude: Double) {
        if (!Constants.isUserOutsideCampus) {
            sendLocalBroadCastEvent(Constants.OUTSIDE_CAMPUS_AREA_CALLBACK, latitude, longitude)
            // Clearing the inside flags sends later fixes back through the campus-area check.
            Constants.isUserOutsideCampus = true
            Constants.isUserInsideCampus = false
            Constants.isUserInsideBuilding = false
        }
    }

    /**
     * if user is not inside campus yet and comes in campus send call back otherwise ignore
     * if user is inside building and user comes out from building .send call back for campus
     */
    private fun userInsideCampusBroadcast(latitude: Double, longitude: Double) {
        if (!Constants.isUserInsideCampus) {
            sendLocalBroadCastEvent(Constants.INSIDE_CAMPUS_AREA_CALLBACK, latitude, longitude)
            // Setting this flag makes boundingBoxOnLocationChanged use the building check for
            // later fixes.
            Constants.isUserInsideCampus = true
            Constants.isUserOutsideCampus = false
        }else if (Constants.isUserInsideBuilding) {
            sendLocalBroadCastEvent(Constants.INSIDE_CAMPUS_AREA_CALLBACK, latitude, longitude)
            Constants.isUserInsideCampus = true
            Constants.isUserInsideBuilding = false
        }
    }


    private fun isAroundCampusPolygon(latitude: Double, longitude: Double):Boolean{

        // Checks each consecutive pair of vertices, so a ring of 5 points gives 4 edges.
        // PolyUtil.distanceToLine returns metres, so the threshold is 50 m from any edge.
        for (i in 0 until Constants.polyLocCampus!!.size) {
            if(i<Constants.polyLocCampus!!.size-1) {
                val startPoint = Constants.polyLocCampus!![i]
                val endPoint = Constants.polyLocCampus!![i + 1]
                val distance =
                    PolyUtil.distanceToLine(LatLng(latitude, longitude), startPoint, endPoint)
                if (distance < 50) {
                    return true
                }
            }
        }
        return false
    }


    fun sendLocalBroadCastEvent(
        callbackType: String,
        latitude: Double,
        longitude: Double
    ) {
        val strLatLng = getStrLatLng(latitude, longitude)
        val intent = Intent()
        intent.action = Constants.INTENT_ACTION
        intent.putExtra("callback_type", callbackType)
        intent.putExtra("data", strLatLng)
        // Throws if setContext has not been called with a non-null context.
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
    }

    fun getStrLatLng(
        latitude: Double,
        longitude: Double
    ): String{

      // For example, 1.5 and 2.0 become "{lat:1.5, lng:2.0}".
      return  "{lat:$latitude, lng:$longitude}"
    }

    /**
     * Parses the same way as Utility.convertStringCoordsToLatLng but returns a list with non-null
     * elements, as PolyUtil callers expect.
     */
    fun convertStringCoordsToLatLng(coord: String?): ArrayList<LatLng>? {
        val listLatLng = ArrayList<LatLng>()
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

}
