/*
 * Uploads one image on the shared executor. The submitted job reports start, creates an
 * UploadFileService and routes the file by moduleName to the matching service call under a
 * module-specific form field name. A single listener records progress, result and the completion
 * flags on the task before relaying each outcome to uploadTaskStateListener, so the base accessors
 * reflect the latest callback. Modules that need a web SSO token fetch it through the compat
 * proxy, and they send an empty token when the proxy is unset.
 */
package com.garbelix.operations.service.upload

import android.content.Context
import android.text.TextUtils

import com.garbelix.operations.base.CompatProxyManager
import com.garbelix.operations.service.UploadFileService
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ
import com.garbelix.operations.utils.LogUtils

/**
 * UploadImageTask
 * 上传图片
 */
class UploadImageTask(
    context: Context,
    uploadFileInfo: UploadFileInfoJ,
    uploadTaskStateListener: UploadStateTaskListener) : BaseUploadTask(context, uploadFileInfo,uploadTaskStateListener) {

    companion object {
        @JvmStatic
        var TAG = "UploadImageTask"
    }

    override fun excute() {
        LogUtils.i(TAG,"excute:${itemId()}")
        // Keeping the Future lets cancel interrupt this job.
        future = executorService.submit(Runnable {
            LogUtils.d(TAG,"excute in:${Thread.currentThread().name}")
            // Inside the Runnable lambda, this refers to the enclosing task, so listeners receive
            // the task itself.
            uploadTaskStateListener.onStart(this,0f)

            uploadFileService = UploadFileService(context)
            val listener = object : UploadFileService.UploadFileResponseListener {
                override fun onFailure(e: Exception) {
                    LogUtils.i(TAG,"upload onFailure")
                    isCompleted = true
                    isFailure = true
                    uploadTaskStateListener.onFailure(this@UploadImageTask, e)
                }

                override fun onFileException(code: String) {
                    LogUtils.i(TAG,"upload onFileException")
                    isCompleted = true
                    isFailure = true
                    uploadTaskStateListener.onFileException(this@UploadImageTask, code)
                }

                override fun onFinished(result: String) {
                    LogUtils.i(TAG,"upload onFinished($result)")
                    // The result is stored before the flags and the outward callback, so a
                    // listener that queries the task already sees it.
                    this@UploadImageTask.result = result
                    isCompleted = true
                    isFailure = false
                    uploadTaskStateListener.onFinished(this@UploadImageTask, result)
                }

                override fun onProgress(progress: Float) {
                    this@UploadImageTask.progress = progress
                    uploadTaskStateListener.onProgress(this@UploadImageTask, progress)
                }
            }

            val uploadFiles = HashMap<String, UploadFileInfoJ>()


            // moduleName picks both the service call and the form field key: img0 for TSH, file
            // for RESOURCE_UPLOAD and upload_filename for the other branches.
            when {
                "TSH" == uploadFileInfo.moduleName -> {
                    //提交工单上传
                    uploadFiles["img0"] = uploadFileInfo
                    uploadFileService!!.uploadForTSH(uploadFileInfo.itemId,
                            uploadFiles,
                            0,
                            listener)
                }
                "LiveChat" == uploadFileInfo.moduleName -> {
                    //LiveChat
                    uploadFiles["upload_filename"] = uploadFileInfo
                    // A missing channelIdentify is sent as an empty string, as for videos.
                    uploadFileService!!.uploadForLiveChat(uploadFileInfo.channelIdentify ?: "",
                            uploadFiles,
                            0,
                            listener)
                }
                "GAME_COMMUNITY" == uploadFileInfo.moduleName -> {
                    //社区上传
                    uploadFiles["upload_filename"] = uploadFileInfo
                    var gameId : String = ""
                    if (CompatProxyManager.sharedInstance().proxy != null){
                        gameId = CompatProxyManager.sharedInstance().proxy.gameId
                        // The upload starts only inside the token callback; a null token is sent
                        // as an empty string, and errorCode is only logged.
                        CompatProxyManager.sharedInstance().proxy.getSSOTokenForWeb { errorCode, token ->
                            LogUtils.i(TAG,"errorCode:$errorCode")
                            uploadFileService!!.uploadForGameCommunity(gameId,
                                    token ?: "",
                                    uploadFiles,
                                    0,
                                    listener)
                        }
                    }else{
                        // Without a proxy the upload still goes out, with an empty gameId and an
                        // empty token.
                        LogUtils.e(TAG,"CompactProxy is null.Please set Proxy!!")
                        uploadFileService!!.uploadForGameCommunity(gameId,
                                "",
                                uploadFiles,
                                0,
                                listener)
                    }
                }
                "RESOURCE_UPLOAD" == uploadFileInfo.moduleName -> {
                    //资源上传
                    uploadFiles["file"] = uploadFileInfo
                    // The file's own type is passed on as the resource type.
                    val resourceType = uploadFileInfo.type
                    if (CompatProxyManager.sharedInstance().proxy != null){
                        CompatProxyManager.sharedInstance().proxy.getSSOTokenForWeb { errorCode, token ->
                            LogUtils.i(TAG,"errorCode:$errorCode")
                            uploadFileService!!.uploadResourceImage(resourceType,token?:"",uploadFiles, 0, listener)
                        }
                    }else{
                        LogUtils.e(TAG,"CompactProxy is null.Please set Proxy!!")
                        uploadFileService!!.uploadResourceImage(resourceType,"",uploadFiles, 0, listener)
                    }
                }
                else -> {
                    // Any other module falls back to a LiveChat upload, which needs a non-empty
                    // channelIdentify; the !! below relies on this check.
                    if (!TextUtils.isEmpty(uploadFileInfo.channelIdentify)) {
                        uploadFiles["upload_filename"] = uploadFileInfo
                        uploadFileService!!.uploadForLiveChat(uploadFileInfo.channelIdentify!!,
                                uploadFiles,
                                0,
                                listener)
                    } else {
                        // No network call is made here; the failure goes through the same
                        // listener, so the task is marked completed and failed.
                        listener.onFailure(Exception("channelIdentify is empty"))
                    }
                }
            }
            // This line runs once the branch has made its call, and the token branches may upload
            // later, from their callbacks.
            LogUtils.d(TAG,"excute out:${Thread.currentThread().name}")
        })
    }


}
