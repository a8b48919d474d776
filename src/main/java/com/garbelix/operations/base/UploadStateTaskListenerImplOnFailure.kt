/*
 * When an upload fails, this sends the page a fixed result with code 0 and an empty url, aid and
 * item_id for the task's id, then logs the exception message.
 */
package com.garbelix.operations.base

import com.garbelix.operations.service.upload.UploadTask
import com.garbelix.operations.utils.LogUtils

class UploadStateTaskListenerImplOnFailure(
        private val listener: UploadStateTaskListenerImpl,
        private val uploadTask: UploadTask,
        private val e: Exception) : Function0<Unit> {

    override fun invoke() {
        val result = ("{\"code\":0,\"msg\":\"\",\"data\":{\"url\":\"\",\"aid\":0,\"item_id\":\"\"}}")
        val javascript = listener.uploadJs.showResult(result, uploadTask.id())
        listener.handler.loadUrl(javascript)
        LogUtils.i(JavaScriptHandlerImpl.TAG, "onFailure task.id=" + uploadTask.id() + "," + e.message)
    }
}
