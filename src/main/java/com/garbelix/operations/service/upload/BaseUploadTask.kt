/*
 * Shared state and accessors for one upload task. Subclasses implement excute, which assigns
 * future and uploadFileService and writes progress, result and the completion flags from upload
 * callbacks. The accessors read those fields and substitute empty strings for missing ids or
 * paths, and cancel stops both the submitted job and the service.
 */
package com.garbelix.operations.service.upload

import android.content.Context

import com.garbelix.operations.service.UploadFileService
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ
import com.garbelix.operations.utils.ExcutorUtils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

abstract class BaseUploadTask(
        val context: Context,
        val uploadFileInfo: UploadFileInfoJ,
        val uploadTaskStateListener: UploadStateTaskListener) : UploadTask {
    var uploadFileService : UploadFileService? = null
    var executorService: ExecutorService = ExcutorUtils.instanceExecutorService()
    var future: Future<*>? = null
    /**
     *  上传进度
     */
    var progress: Float = 0f
    var result: String = ""
    var isCompleted: Boolean = false
    var isFailure: Boolean = false
    /**
     * 取消任务
     */
    override fun cancel() {
        // Exceptions from either cancel step are swallowed; a null future means nothing is
        // interrupted, and a null uploadFileService means only the future is cancelled.
        try {
            future?.cancel(true)
            uploadFileService?.cancel()
        } catch (e: Exception) {

        }
    }

    override fun path(): String {
        return uploadFileInfo.absoluteFileSystemPath ?:""
    }

    override fun progress(): Float {
        return progress
    }

    override fun result(): String {
        return result
    }

    override fun isComplete(): Boolean {
        return isCompleted
    }

    override fun id(): String {
        return uploadFileInfo.uploadId ?: ""
    }

    override fun itemId(): String {
        return uploadFileInfo.itemId ?: ""
    }

    override fun fileId(): Long {
        return uploadFileInfo.id
    }
}
