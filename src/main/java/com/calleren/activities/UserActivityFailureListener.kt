/*
 * Failure listener that logs a fixed message under the useractivity tag, ignoring the exception's
 * details.
 */
package com.calleren.activities

import com.google.android.gms.tasks.OnFailureListener
import com.calleren.utility.Utility

internal object UserActivityFailureListener: OnFailureListener {

    override fun onFailure(exception: Exception) {
        Utility.showLog("useractivity","events listener failed")
    }

}
