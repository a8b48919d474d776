/*
 * A dialog button listener whose only action is to dismiss the dialog it was pressed in.
 */
package com.garbelix.operations.base

import android.content.DialogInterface

class GotoPermissionsSettingsTipKnowListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
