/*
 * Adds the file-level error that a file post reports before anything is sent.
 */
package com.garbelix.operations.service.net

interface HTTPResponseForFileUploadListener : HTTPResponseListener {
    /** A file could not be sent; code is one of Constant.Error's. */
    fun onFileException(code: String)
}
