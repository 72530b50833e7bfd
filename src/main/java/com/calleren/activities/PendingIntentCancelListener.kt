/*
 * Success listener that cancels the PendingIntent given at construction, then logs under the
 * usertransition tag. Failures aren't handled here.
 */
package com.calleren.activities

import android.app.PendingIntent

import com.google.android.gms.tasks.OnSuccessListener
import com.calleren.utility.Utility

internal class PendingIntentCancelListener(private val pendingIntent:PendingIntent):OnSuccessListener<Void>{
    override fun onSuccess(result: Void?) {
        pendingIntent.cancel()
        Utility.showLog("usertransition","event listener removed")
    }
}
