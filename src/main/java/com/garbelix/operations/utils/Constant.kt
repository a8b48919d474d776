/*
 * Holds the upload error codes and their message keys.
 */
package com.garbelix.operations.utils

object Constant {
    /** Codes of the files an upload could not send, and the message key of each. */
    object Error {
        const val FILE_TOO_LARGE = "100301"
        const val FILE_UNREADABLE = "100302"

        /**
         * Unknown codes map to "unknown_error", so every code yields a key.
         */
        fun getKey(code: String): String = when (code) {
            FILE_TOO_LARGE -> "file_too_large"
            FILE_UNREADABLE -> "file_unreadable"
            else -> "unknown_error"
        }
    }
}
