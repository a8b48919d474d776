/*
 * Reports a file error to the page for the task's id. The code is inserted unquoted as the JSON
 * code, so it must be numeric text, and the message comes from Constant.Error.getKey.
 */
package com.garbelix.operations.base

import com.garbelix.operations.service.upload.UploadTask
import com.garbelix.operations.utils.Constant

class UploadStateTaskListenerImplOnFileException(
        private val listener: UploadStateTaskListenerImpl,
        private val code: String,
        private val uploadTask: UploadTask) : Function0<Unit> {

    override fun invoke() {
        val message = Constant.Error.getKey(code)
        val result = "{\"code\":$code,\"msg\":\"$message\",\"data\":{\"url\":\"\",\"aid\":0,\"item_id\":\"\"}}"
        val javascript = listener.uploadJs.showResult(result, uploadTask.id())
        listener.handler.loadUrl(javascript)
    }
}
