/*
 * Callbacks for one upload's lifecycle, each carrying the task it concerns.
 */
package com.garbelix.operations.service.upload

interface UploadStateTaskListener {
    fun onStart(task: UploadTask, progress: Float)
    fun onProgress(task: UploadTask, progress: Float)
    fun onFinished(task: UploadTask, result: String)
    fun onFailure(task: UploadTask, e: Exception)
    fun onFileException(task: UploadTask, code: String)
}
