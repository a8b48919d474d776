/*
 * Callback for the keyboard being shown or hidden, with its height.
 */
package com.garbelix.operations.utils

interface KeyboardVisibilityListener {
    fun onKeyboardVisible(visible: Boolean, height: Int)
}
