/*
 * Failure listener that logs the exception message under the MYCOMPONENT tag. A null message is
 * logged as the text null.
 */
package com.calleren.activities

import com.google.android.gms.tasks.OnFailureListener
import com.calleren.utility.Utility

internal object StopFailureLogListener: OnFailureListener{
    override fun onFailure(exception: Exception) {
        Utility.showLog("MYCOMPONENT",exception.message.toString())
    }
}
