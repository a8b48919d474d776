/*
 * Owns one image picker and one media picker for an activity and routes calls to them. Pick
 * requests go straight to the chosen picker. Activity results are matched by request code.
 * Permission results go to both pickers, leaving each to decide whether the result concerns it.
 */
package com.garbelix.operations.base.picker

import android.app.Activity
import android.content.Intent

/**
 * Opens the image or media picker and turns the result of either into a PickResult.
 */
class PickerManager(val isIntentModel: Boolean, val activity: Activity) {

    private val imagePicker = ImageIntentPicker(activity)
    private val mediaPicker = MediaIntentPicker(activity)

    fun pickupImage(count: Int, itemId: String, format: String) {
        imagePicker.pickup(count, itemId, format)
    }

    fun pickupMedia(count: Int, itemId: String, format: String) {
        mediaPicker.pickup(count, itemId, format)
    }

    /** Null when the request code is no picker's. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): PickResult? {
        // Example: requestCode 10012 selects the media picker and the type "media", while the
        // picker still labels each file "image" or "video".
        val (picker, type) = when (requestCode) {
            imagePicker.requestCode -> imagePicker to "image"
            mediaPicker.requestCode -> mediaPicker to "media"
            else -> return null
        }
        val result = picker.createPhotoModels(resultCode, data)
        // The type is set here, after the picker has built the result.
        result.type = type
        return result
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mediaPicker.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
