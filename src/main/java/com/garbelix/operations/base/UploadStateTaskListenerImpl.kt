/*
 * Passes one upload task's state to the page. Start and progress push the loading script built by
 * uploadJs, while finish, failure and file errors hand off to their own Runnables. Every call is
 * posted to the UI thread, because the callbacks may come from the thread doing the upload and the
 * WebView must be touched from the UI thread.
 */
package com.garbelix.operations.base

import com.garbelix.operations.service.upload.UploadStateTaskListener
import com.garbelix.operations.service.upload.UploadTask

/**
 * Reports one upload to the page: its progress as it goes, then its result.
 */
class UploadStateTaskListenerImpl(
        val handler: JavaScriptHandlerImpl,
        val uploadJs: JavascriptCreater.UploadJavascript) : UploadStateTaskListener {

    override fun onStart(task: UploadTask, progress: Float) {
        showLoading(task, progress)
    }

    override fun onProgress(task: UploadTask, progress: Float) {
        showLoading(task, progress)
    }

    override fun onFinished(task: UploadTask, result: String) {
        handler.activity.runOnUiThread(UploadStateTaskListenerImplOnFinished(this, task))
    }

    override fun onFailure(task: UploadTask, e: Exception) {
        handler.activity.runOnUiThread(UploadStateTaskListenerImplOnFailure(this, task, e))
    }

    override fun onFileException(task: UploadTask, code: String) {
        handler.activity.runOnUiThread(UploadStateTaskListenerImplOnFileException(this, code, task))
    }

    private fun showLoading(task: UploadTask, progress: Float) {
        // Start and progress share this path, so the page sees the start as progress at its
        // initial value.
        handler.activity.runOnUiThread { handler.loadUrl(uploadJs.showLoading(task.itemId(), task.id(), progress)) }
    }
}
