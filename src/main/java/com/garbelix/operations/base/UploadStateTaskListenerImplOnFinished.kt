/*
 * When an upload finishes, this passes the task's own result string unchanged to the page's
 * showResult for that task id, then logs both values.
 */
package com.garbelix.operations.base

import com.garbelix.operations.service.upload.UploadTask
import com.garbelix.operations.utils.LogUtils

class UploadStateTaskListenerImplOnFinished(
        private val listener: UploadStateTaskListenerImpl,
        private val uploadTask: UploadTask) : Function0<Unit> {

    override fun invoke() {
        val javascript: String = listener.uploadJs.showResult(uploadTask.result(), uploadTask.id())
        listener.handler.loadUrl(javascript)
        LogUtils.i(JavaScriptHandlerImpl.TAG, "onFinished taskState.result:" + uploadTask.result());
        LogUtils.d(JavaScriptHandlerImpl.TAG, "onFinished taskState.currentItemId:" + uploadTask.id())
    }
}
