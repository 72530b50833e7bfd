/*
 * Click listener that ignores every press and leaves the dialog untouched.
 */
package com.calleren.activities

import android.content.DialogInterface

internal object BackgroundAccessDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
