/*
 * Builds and sends multipart upload requests to several server endpoints, and passes progress,
 * results and errors from the network layer to a caller's UploadFileResponseListener. Each public
 * upload method sets up headers and body fields, wraps the caller's UploadFileInfoJ entries as
 * MultipartFormDataFile objects, creates a fresh HTTPRequest and posts it. That request is kept in
 * one shared field, so each new upload replaces the previous one and cancel() reaches only the
 * most recent. Image uploads apply the sample size and quality set beforehand, and use defaults
 * when those are zero. The video path first fetches an upload URL and token, then hands off to the
 * part upload.
 */
package com.garbelix.operations.service

import android.content.Context
import android.text.TextUtils
import com.garbelix.operations.helper.GeneralResponse
import com.garbelix.operations.service.net.HTTPRequest
import com.garbelix.operations.service.net.HTTPResponseForFileUploadListener
import com.garbelix.operations.service.net.HTTPResponseListener
import com.garbelix.operations.service.net.MultipartFormDataFile
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ
import com.garbelix.operations.utils.GAME_COMMUNITY
import com.garbelix.operations.utils.LIVE_CHAT_SESSION
import com.garbelix.operations.utils.LogUtils
import com.garbelix.operations.utils.TSH_SESSION
import com.garbelix.operations.utils.uploadImageApi
import com.garbelix.operations.utils.uploadImageApiForGameCommunity
import com.garbelix.operations.utils.uploadImageApiForLiveChat
import com.garbelix.operations.utils.uploadImageForResource
import com.garbelix.operations.utils.uploadTokenApiForLiveChat
import java.io.File
import java.util.HashMap
import java.util.UUID
import org.json.JSONObject

class UploadFileService(context: Context) : BaseService(context) {
    /**
     * Holds the request created by the most recent upload method. It is null until the first
     * upload and is overwritten by each later one.
     */
    private var httpRequest: HTTPRequest? = null
    /**
     * Zero means unset, and image uploads then send DEFAULT_INSAMPLESIZE. It is read only when an
     * upload method runs, so it must be set before that call to take effect.
     */
    private var inSampleSize = 0
    /**
     * Zero means unset, and image uploads then send DEFAULT_QUALITY. Like inSampleSize, it is read
     * at upload time, and uploadFileByParts and uploadVideo never apply it.
     */
    private var quality = 0

    /**
     * Each upload method fills these callbacks one for one from the network listener. onFinished
     * receives the raw response string, and onFileException receives the code from the network
     * layer unchanged.
     */
    interface UploadFileResponseListener {
        fun onProgress(progress: Float)
        fun onFinished(result: String)
        fun onFailure(e: Exception)
        fun onFileException(code: String)
    }

    /**
     * Used for files that are not internal. Each property is read from the bean on every access,
     * so later changes to the bean show through.
     */
    class UploadFileInfoMultipartFormDataFile(val uploadFileInfo: UploadFileInfoJ) : MultipartFormDataFile {
        override val absolutePath: String
            get() = uploadFileInfo.absoluteFileSystemPath

        override val name: String
            get() = uploadFileInfo.name

        override val size: Long
            get() = uploadFileInfo.size

        override val uri: String
            get() = uploadFileInfo.uri
    }

    /**
     * Used for internal files. The name is generated, and the size comes from the file on disk.
     */
    class AbsoluteFileSystemPathMultipartFormDataFile(val absoluteFileSystemPath: String, val type: String) :
        MultipartFormDataFile {
        override val absolutePath: String
            get() = absoluteFileSystemPath

        /**
         * Returns a new random UUID on every read, so two reads give two different names.
         */
        override val name: String
            get() = UUID.randomUUID().toString()

        /**
         * Reads the length from disk on each access. File.length() gives 0 when the file does not
         * exist.
         */
        override val size: Long
            get() = File(absoluteFileSystemPath).length()

        override val uri: String
            get() = absoluteFileSystemPath
    }

    /**
     * Does nothing when no upload has started yet. Any exception thrown while cancelling is logged
     * and not rethrown.
     */
    fun cancel() {
        try {
            if (null != httpRequest) {
                httpRequest!!.cancel()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "", e)
        }
    }

    fun setInSampleSize(inSampleSize: Int) {
        this.inSampleSize = inSampleSize
    }

    fun setQuality(quality: Int) {
        this.quality = quality
    }

    fun uploadFileByParts(
        uploadUrl: String,
        token: String,
        file: UploadFileInfoJ,
        uploadResponseListener: UploadFileResponseListener
    ) {
        // The headers stay empty, so no session cookie goes with the part upload. The token
        // travels only in the body as upload_token.
        val headers = HashMap<String, String>()
        val bodyParameters = HashMap<String, String>()
        bodyParameters["upload_token"] = token
        bodyParameters["ctrl_name"] = "upload_filename"
        // Makes the same internal-versus-external choice as transform(), but for a single file.
        val multipartFormDataFile = if (file.isInternalFile) {
            AbsoluteFileSystemPathMultipartFormDataFile(file.absoluteFileSystemPath, file.type)
        } else {
            UploadFileInfoMultipartFormDataFile(file)
        }
        // Kept in httpRequest so that cancel() reaches the part upload. No sample size, quality or
        // size limit is set on it, so the file goes up as given.
        httpRequest = createHTTPRequest()
        httpRequest!!.post(
            context,
            uploadUrl,
            headers,
            bodyParameters,
            multipartFormDataFile,
            object : HTTPResponseForFileUploadListener {
                override fun onProgress(progress: Float) {
                    uploadResponseListener.onProgress(progress)
                }

                override fun onResponse(response: String) {
                    uploadResponseListener.onFinished(response)
                }

                override fun onFailure(e: Exception) {
                    uploadResponseListener.onFailure(e)
                }

                override fun onFileException(code: String) {
                    uploadResponseListener.onFileException(code)
                }
            })
    }

    /**
     * Posts the files with the GAME_COMMUNITY cookie and the game_id and sso_token fields. A
     * maxSize of 0 means MAX_SIZE: passing 0 sends 5120, while passing 2000 sends 2000.
     */
    fun uploadForGameCommunity(
        gameId: String,
        ssoToken: String,
        files: Map<String, UploadFileInfoJ>?,
        maxSize: Int,
        uploadResponseListener: UploadFileResponseListener
    ) {
        val multipartFormDataFiles = transform(files)
        val headers = HashMap<String, String>()
        headers["Cookie"] = getCookie(GAME_COMMUNITY)
        val bodyParameters = HashMap<String, String>()
        bodyParameters["game_id"] = gameId
        bodyParameters["sso_token"] = ssoToken
        httpRequest = createHTTPRequest()
        // Both values are set on the new request before post. A stored 0 picks the default, so
        // quality 0 sends 90 while quality 75 stays 75.
        httpRequest!!.setInSampleSize(if (0 == inSampleSize) DEFAULT_INSAMPLESIZE else inSampleSize)
        httpRequest!!.setQuality(if (0 == quality) DEFAULT_QUALITY else quality)
        httpRequest!!.post(
            context, uploadImageApiForGameCommunity(), headers, bodyParameters, multipartFormDataFiles,
            if (0 == maxSize) MAX_SIZE else maxSize,
            object : HTTPResponseForFileUploadListener {
                override fun onProgress(progress: Float) {
                    uploadResponseListener.onProgress(progress)
                }

                override fun onResponse(response: String) {
                    uploadResponseListener.onFinished(response)
                }

                override fun onFailure(e: Exception) {
                    uploadResponseListener.onFailure(e)
                }

                override fun onFileException(code: String) {
                    uploadResponseListener.onFileException(code)
                }
            })
    }

    /**
     * Like the game community upload, but it uses the LIVE_CHAT_SESSION cookie, adds the
     * x-gpc-live-chat header set to 1, and sends only channel_identify in the body.
     */
    fun uploadForLiveChat(
        channelIdentify: String,
        files: Map<String, UploadFileInfoJ>?,
        maxSize: Int,
        uploadResponseListener: UploadFileResponseListener
    ) {
        val multipartFormDataFiles = transform(files)
        val headers = HashMap<String, String>()
        headers["Cookie"] = getCookie(LIVE_CHAT_SESSION)
        headers["x-gpc-live-chat"] = "1"
        val bodyParameters = HashMap<String, String>()
        bodyParameters["channel_identify"] = channelIdentify
        httpRequest = createHTTPRequest()
        httpRequest!!.setInSampleSize(if (0 == inSampleSize) DEFAULT_INSAMPLESIZE else inSampleSize)
        httpRequest!!.setQuality(if (0 == quality) DEFAULT_QUALITY else quality)
        httpRequest!!.post(
            context, uploadImageApiForLiveChat(), headers, bodyParameters, multipartFormDataFiles,
            if (0 == maxSize) MAX_SIZE else maxSize,
            object : HTTPResponseForFileUploadListener {
                override fun onProgress(progress: Float) {
                    uploadResponseListener.onProgress(progress)
                }

                override fun onResponse(response: String) {
                    uploadResponseListener.onFinished(response)
                }

                override fun onFailure(e: Exception) {
                    uploadResponseListener.onFailure(e)
                }

                override fun onFileException(code: String) {
                    uploadResponseListener.onFileException(code)
                }
            })
    }

    /**
     * Uses the TSH_SESSION cookie and the x-gpc-ticket-hybrid header. The body always names the
     * upload img0, whatever keys the files map holds.
     */
    fun uploadForTSH(
        itemId: String,
        files: Map<String, UploadFileInfoJ>?,
        maxSize: Int,
        uploadResponseListener: UploadFileResponseListener
    ) {
        val multipartFormDataFiles = transform(files)
        val headers = HashMap<String, String>()
        headers["Cookie"] = getCookie(TSH_SESSION)
        headers["x-gpc-ticket-hybrid"] = "1"
        val bodyParameters = HashMap<String, String>()
        bodyParameters["item_id"] = itemId
        bodyParameters["upload_name"] = "img0"
        httpRequest = createHTTPRequest()
        httpRequest!!.setInSampleSize(if (0 == inSampleSize) DEFAULT_INSAMPLESIZE else inSampleSize)
        httpRequest!!.setQuality(if (0 == quality) DEFAULT_QUALITY else quality)
        httpRequest!!.post(
            context, uploadImageApi(), headers, bodyParameters, multipartFormDataFiles,
            if (0 == maxSize) MAX_SIZE else maxSize,
            object : HTTPResponseForFileUploadListener {
                override fun onProgress(progress: Float) {
                    uploadResponseListener.onProgress(progress)
                }

                override fun onResponse(response: String) {
                    uploadResponseListener.onFinished(response)
                }

                override fun onFailure(e: Exception) {
                    uploadResponseListener.onFailure(e)
                }

                override fun onFileException(code: String) {
                    uploadResponseListener.onFileException(code)
                }
            })
    }

    /**
     * Sends no cookie header, so the caller's ssoToken in the body is the only credential passed
     * here. The caller's type goes out as the usage field.
     */
    fun uploadResourceImage(
        type: String,
        ssoToken: String,
        files: Map<String, UploadFileInfoJ>?,
        maxSize: Int,
        uploadResponseListener: UploadFileResponseListener
    ) {
        val multipartFormDataFiles = transform(files)
        val headers = HashMap<String, String>()
        val bodyParameters = HashMap<String, String>()
        bodyParameters["usage"] = type
        bodyParameters["sso_token"] = ssoToken
        httpRequest = createHTTPRequest()
        httpRequest!!.setInSampleSize(if (0 == inSampleSize) DEFAULT_INSAMPLESIZE else inSampleSize)
        httpRequest!!.setQuality(if (0 == quality) DEFAULT_QUALITY else quality)
        httpRequest!!.post(
            context, uploadImageForResource(), headers, bodyParameters, multipartFormDataFiles,
            if (0 == maxSize) MAX_SIZE else maxSize,
            object : HTTPResponseForFileUploadListener {
                override fun onProgress(progress: Float) {
                    uploadResponseListener.onProgress(progress)
                }

                override fun onResponse(response: String) {
                    uploadResponseListener.onFinished(response)
                }

                override fun onFailure(e: Exception) {
                    uploadResponseListener.onFailure(e)
                }

                override fun onFileException(code: String) {
                    uploadResponseListener.onFileException(code)
                }
            })
    }

    // Requests an upload token first, then uploads the video by parts.
    fun uploadVideo(
        channelIdentify: String,
        file: UploadFileInfoJ,
        uploadResponseListener: UploadFileResponseListener
    ) {
        val headers = HashMap<String, String>()
        val bodyParameters = HashMap<String, String>()
        bodyParameters["file_type"] = "mp4"
        bodyParameters["channel_identify"] = channelIdentify
        httpRequest = createHTTPRequest()
        // This post has no context and no file part. It only fetches the upload URL and token.
        // Storing it in httpRequest lets cancel() stop it before the token arrives.
        httpRequest!!.post(uploadTokenApiForLiveChat(), headers, bodyParameters, object : HTTPResponseListener {
            override fun onProgress(progress: Float) {
                // Reports a fixed 10 whatever progress value the token request gives.
                uploadResponseListener.onProgress(10f)
            }

            override fun onResponse(response: String) {
                val generalResponse = GeneralResponse.generator(response)
                // On a failed response, the server's error code becomes the exception message, and
                // no part upload starts.
                if (!generalResponse.isSuccess) {
                    LogUtils.e(TAG, "response error:" + generalResponse.error.code + " " + generalResponse.error.message)
                    uploadResponseListener.onFailure(Exception(generalResponse.error.code.toString()))
                    return
                }
                val data = generalResponse.data
                val jsonObject = JSONObject(data)
                // isNull is true both for a missing key and for a JSON null. Each of these two
                // checks therefore stops the chain before getString could throw.
                if (jsonObject.isNull("upload_url")) {
                    LogUtils.e(TAG, "upload_url is null")
                    uploadResponseListener.onFailure(Exception("upload_url is null"))
                    return
                }
                if (jsonObject.isNull("token")) {
                    LogUtils.e(TAG, "token is null")
                    uploadResponseListener.onFailure(Exception("token is null"))
                    return
                }
                val uploadUrl = jsonObject.getString("upload_url")
                val token = jsonObject.getString("token")
                // Reuses the caller's listener, so the part upload's progress, result and errors
                // reach the same callbacks. It also replaces httpRequest with the part upload
                // request.
                uploadFileByParts(uploadUrl, token, file, uploadResponseListener)
            }

            override fun onFailure(e: Exception) {
                uploadResponseListener.onFailure(e)
            }
        })
    }

    /**
     * Each non-empty value overwrites the last, so the result is the last non-empty value in the
     * map's iteration order. It returns an empty string for a null map or when no value is
     * non-empty.
     */
    private fun getFirstFileName(files: Map<String, String>?): String {
        var firstImageName = ""
        if (null != files) {
            for (key in files.keys) {
                val fileName = files[key]
                if (!TextUtils.isEmpty(fileName)) {
                    firstImageName = fileName!!
                }
            }
        }
        return firstImageName
    }

    /**
     * A null map gives an empty map. Entries with null values are skipped, so their keys are
     * missing from the result. All other keys keep their original names as form field keys.
     */
    private fun transform(files: Map<String, UploadFileInfoJ>?): HashMap<String, MultipartFormDataFile> {
        val output = HashMap<String, MultipartFormDataFile>()
        if (null != files) {
            for (key in files.keys) {
                val value = files[key]
                val multipartFormDataFile: MultipartFormDataFile
                if (null != value) {
                    if (value.isInternalFile) {
                        multipartFormDataFile = AbsoluteFileSystemPathMultipartFormDataFile(
                            value.absoluteFileSystemPath,
                            value.type
                        )
                    } else {
                        multipartFormDataFile = UploadFileInfoMultipartFormDataFile(value)
                    }
                    output[key] = multipartFormDataFile
                }
            }
        }
        return output
    }

    companion object {
        const val DEFAULT_INSAMPLESIZE = 2
        const val DEFAULT_QUALITY = 90
        private var TAG = "TSHUploadFileService"
        /**
         * Equals 5120. It is sent as the size limit whenever a caller passes a maxSize of 0.
         */
        const val MAX_SIZE = 5 * 1024
    }
}
