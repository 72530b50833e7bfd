/*
 * Failure listener that silently discards whatever exception its task reports.
 */
package com.calleren.activities

import com.google.android.gms.tasks.OnFailureListener

internal object GeofenceRemoveFailureListener: OnFailureListener {
    override fun onFailure(exception: Exception) {

    }
}
