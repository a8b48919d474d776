/*
 * Uploads one video on the shared executor. The job reports start, then sends the file through
 * UploadFileService.uploadVideo with its channelIdentify, or an empty string when that is null.
 * Its listener records progress, result and the completion flags on the task before forwarding
 * each event, as the image task does, but it logs nothing per event and does no module routing.
 */
package com.garbelix.operations.service.upload

import android.content.Context

import com.garbelix.operations.service.UploadFileService
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ
import com.garbelix.operations.utils.LogUtils

/**
 * UploadVideoTask
 * 上传视频
 */
class UploadVideoTask(
    context: Context, uploadFileInfo: UploadFileInfoJ, uploadTaskStateListener: UploadStateTaskListener)
    : BaseUploadTask(context, uploadFileInfo, uploadTaskStateListener) {

    companion object {
        @JvmStatic
        var TAG = "UploadVideoTask"
    }

    override fun excute() {
        LogUtils.i(TAG,"excute:${itemId()}")
        future = executorService.submit(Runnable {
            // Here this refers to the enclosing task, not the Runnable.
            uploadTaskStateListener.onStart(this, 0f)

            uploadFileService  = UploadFileService(context)

            val listener = object : UploadFileService.UploadFileResponseListener {
                override fun onFailure(e: Exception) {
                    isCompleted = true
                    isFailure = true
                    uploadTaskStateListener.onFailure(this@UploadVideoTask, e)
                }

                override fun onFileException(code: String) {
                    isCompleted = true
                    isFailure = true
                    uploadTaskStateListener.onFileException(this@UploadVideoTask, code)
                }

                // Storing the result first lets result() return it once the flags are set.
                override fun onFinished(result: String) {
                    this@UploadVideoTask.result = result
                    isCompleted = true
                    isFailure = false
                    uploadTaskStateListener.onFinished(this@UploadVideoTask, result)
                }

                override fun onProgress(progress: Float) {
                    this@UploadVideoTask.progress = progress
                    uploadTaskStateListener.onProgress(this@UploadVideoTask, progress)
                }
            }

            uploadFileService!!.uploadVideo(uploadFileInfo.channelIdentify ?: "",
                    uploadFileInfo,
                    listener)
        })

    }
}
