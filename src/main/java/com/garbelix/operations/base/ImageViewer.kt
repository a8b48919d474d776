/*
 * Builds a dialog on the spot to show picked image files.
 */
package com.garbelix.operations.base

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout

object ImageViewer {
    /** Shows the files at the paths, one under the other, in a plain dialog. */
    fun show(activity: Activity, paths: ArrayList<String>, fileIds: ArrayList<Long>) {
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        for (path in paths) {
            val imageView = ImageView(activity)
            // Lets each ImageView resize its bounds to keep the image's aspect ratio.
            imageView.adjustViewBounds = true
            // decodeFile gives null for a missing or undecodable file, leaving that view empty;
            // every file is decoded at full size.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path))
            layout.addView(imageView)
        }
        AlertDialog.Builder(activity).setView(layout).show()
    }
}
