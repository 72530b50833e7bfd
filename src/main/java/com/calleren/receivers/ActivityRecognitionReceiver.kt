/*
 * Handles activity recognition broadcasts by picking the highest-confidence detected activity and
 * driving a two-step state kept in shared preferences. A confident IN_VEHICLE reading records that
 * the user was driving, and that flag persists across separate broadcasts. A later confident
 * WALKING or ON_FOOT reading, seen while the flag is set, records the transition to walking. It
 * then sends a local TRANSITION_DETECTED broadcast and asks the activity recognition client to
 * stop sending updates.
 */
package com.calleren.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.calleren.storage.PrefUtils
import com.calleren.utility.Constants
import com.calleren.utility.Utility

class ActivityRecognitionReceiver : BroadcastReceiver() {

    var context: Context? = null
    override fun onReceive(context: Context?, intent: Intent?) {
        Utility.showLog("usertransition","OnReceive called ")
        // Kept for sendBroadCast and deregisterUserTransitionReceiver, whose context!! holds only
        // after onReceive has run.
        this.context = context
        // Intents without a recognition result are ignored, so nothing is saved or sent for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            val result = ActivityRecognitionResult.extractResult(intent)
            val activities = result.probableActivities
            // This is null when the list is empty or every confidence is 0, and then nothing
            // further happens.
            val detectedActivity = getMostProbableActivity(activities)
            if (detectedActivity != null) {

                Utility.showLog("useractivity","OnReceive most probable activity : " + detectedActivity.type + " confidence : " + detectedActivity.confidence)

                // An IN_VEHICLE reading above the confidence threshold is the only thing here that
                // sets PREF_DRIVING.
                if (detectedActivity.type == DetectedActivity.IN_VEHICLE && detectedActivity.confidence > Constants.ACTIVITY_CONFIDENCE) {
                    PrefUtils.with(context!!, Constants.PREF_NAME, Context.MODE_PRIVATE).save(Constants.PREF_DRIVING, true)
                }

                // WALKING and ON_FOOT both count as walking, each checked against the same strict
                // threshold.
                var isWalking = false
                if (detectedActivity.type == DetectedActivity.WALKING && detectedActivity.confidence > Constants.ACTIVITY_CONFIDENCE) {
                    isWalking = true
                }
                if (detectedActivity.type == DetectedActivity.ON_FOOT && detectedActivity.confidence > Constants.ACTIVITY_CONFIDENCE){
                    isWalking = true
                }
                if (isWalking) {
                    // This acts only if an earlier IN_VEHICLE reading set the flag, possibly in a
                    // previous broadcast; nothing in this class clears PREF_DRIVING.
                    if(PrefUtils.with(context!!, Constants.PREF_NAME, Context.MODE_PRIVATE).getBoolean(Constants.PREF_DRIVING, false)) {
                        PrefUtils.with(context, Constants.PREF_NAME, Context.MODE_PRIVATE).save(Constants.PREF_TRANSITION_TO_WALKING, true)
                        sendBroadCast(Constants.TRANSITION_DETECTED, detectedActivity.type.toString())
                        deregisterUserTransitionReceiver()
                    }

                }
            }
        }
    }

    /**
     * A strict > keeps the first of equal confidences and never picks a 0-confidence entry; for
     * example, [STILL 40, WALKING 40, IN_VEHICLE 20] yields STILL.
     */
    private fun getMostProbableActivity(result: List<DetectedActivity>): DetectedActivity? {
        var mostProbableActivity: DetectedActivity? = null
        var maxConfidence = 0
        for (activity in result) {
            Utility.showLog("useractivity","OnReceive called eventType : " + activity.type + " confidence : " + activity.confidence)
            if (activity.confidence > maxConfidence) {
                maxConfidence = activity.confidence
                mostProbableActivity = activity
            }
        }
        return mostProbableActivity
    }

    /**
     * The intent goes only to receivers registered with LocalBroadcastManager in this process,
     * carrying the callback_type and data extras.
     */
    fun sendBroadCast(callBack: String, data: String) {
        val broadcastIntent = Intent()
        broadcastIntent.action = Constants.INTENT_ACTION
        broadcastIntent.putExtra("callback_type", callBack)
        broadcastIntent.putExtra("data", data)
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(broadcastIntent)
    }

    private fun deregisterUserTransitionReceiver() {

        // removeActivityUpdates only matches if this PendingIntent equals the one updates were
        // requested with; Android compares the request code and the intent's component and action,
        // not extras.
        val intent = Intent(context, ActivityRecognitionReceiver::class.java)
        val transitionPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val task = ActivityRecognition.getClient(context).removeActivityUpdates(
            transitionPendingIntent
        )

        task.addOnSuccessListener(
            OnSuccessListener<Void?> {
                // The PendingIntent is cancelled only after removal succeeds.
                transitionPendingIntent.cancel()
            })

        // On failure the error is only logged and updates may keep arriving.
        task.addOnFailureListener { e ->
            Log.e(
                "MYCOMPONENT",
                e.message!!
            )
        }
    }
}
