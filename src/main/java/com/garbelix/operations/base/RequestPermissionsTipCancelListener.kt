/*
 * A dialog button listener whose only action is to dismiss the dialog.
 */
package com.garbelix.operations.base

import android.content.DialogInterface

class RequestPermissionsTipCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
