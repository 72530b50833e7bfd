/*
 * Success listener that logs under the useractivity tag once its task completes. The Void result
 * is ignored.
 */
package com.calleren.activities

import com.google.android.gms.tasks.OnSuccessListener
import com.calleren.utility.Utility

internal object UserActivityAddedListener: OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        Utility.showLog("useractivity","events listener added")
    }
}
