/*
 * Keeps one process-wide list of upload tasks, picks a video or image task for each file, starts
 * it and answers queries by task id. Tasks stay in the list after they complete, and only cancel
 * and clear remove them, so state queries also report finished uploads. Lookups scan the list in
 * order and compare ids with TextUtils.equals.
 */
package com.garbelix.operations.service.upload

import android.content.Context
import android.text.TextUtils

import com.garbelix.operations.service.upload.bean.UploadFileInfoJ

import java.util.ArrayList

/**
 * UploadFileManager
 * 管理上传产生的任务
 */
class UploadFileManager {

    private val uploadTasks = ArrayList<UploadTask>()

    companion object {
        const val TAG = "UploadFileManager"

        private var instance: UploadFileManager? = null

        @Synchronized
        fun sharedInstance(): UploadFileManager {
            if (null == instance) {
                instance = UploadFileManager()
            }
            return instance!!
        }
    }

    fun uploadFile(context: Context,
                   infos: ArrayList<UploadFileInfoJ>,
                   uploadStateTaskListeners: ArrayList<UploadStateTaskListener>) {
        var i: Int = 0
        for (info in infos) {
            // Listeners are matched to infos by position, so the listener list must be at least as
            // long as infos, or get throws IndexOutOfBoundsException.
            val uploadStateTaskListener = uploadStateTaskListeners.get(i)
            uploadFile(context,info,uploadStateTaskListener)
            i += 1
        }
    }

    fun uploadFile(context: Context,
                   info: UploadFileInfoJ,
                   uploadStateTaskListener: UploadStateTaskListener) {
        // Only a type of exactly "video" gets a video task; any other value uploads as an image.
        val uploadTask = if (info.type == "video") {
            UploadVideoTask(context, info, uploadStateTaskListener)
        } else {
            UploadImageTask(context, info, uploadStateTaskListener)
        }
        uploadTasks.add(uploadTask)
        uploadTask.excute()
    }

    /**
     * 取消上传
     * @param taskId
     */
    fun cancel(taskId: String) {
        for (uploadTask in uploadTasks) {
            if (TextUtils.equals(uploadTask.id(), taskId)) {
                uploadTask.cancel()
                // The break follows the removal at once, so the loop never advances its iterator
                // after the list changes, and only the first task with this id is cancelled.
                uploadTasks.remove(uploadTask)
                break
            }
        }
    }


    /**
     * 清空所有任务
     */
    fun clear() {
        uploadTasks.forEach { it.cancel() }
        uploadTasks.clear()
    }


    /**
     * 获得当前正在上传的文件，多个返回一个数组
     */
    fun getUploadingFiles(): ArrayList<String> {
        val result = ArrayList<String>()
        uploadTasks.forEach { result.add(it.path()) }
        return result
    }


    /**
     * 获得当前任务数量
     */
    fun getTaskSize(): Int = uploadTasks.size


    /**
     * 根据taskId获得当前正在上传的文件
     */
    fun getUploadingFile(taskId: String): String {
        var path = ""
        // Every task is checked, so with duplicate ids the last match's path wins; with no match
        // the result is an empty string.
        uploadTasks.forEach {
            if (TextUtils.equals(taskId,it.id())) {
                path = it.path()
            }
        }
        return path
    }


    /**
     * 根据taskId获得当前正在上传的文件的fileId
     */
    fun getUploadingFileId(taskId: String): Long {
        // Returns 0 when no task has this id.
        var fileId:Long = 0
        uploadTasks.forEach {
            if (TextUtils.equals(taskId,it.id())) {
                fileId = it.fileId()
            }
        }
        return fileId
    }



    /**
     * 获得所有任务的状态
     */
    fun getAllTaskState(): ArrayList<TaskState> {
        val result = ArrayList<TaskState>()
        uploadTasks.forEach {
            // The task id fills both the first and the third TaskState arguments.
            result.add(TaskState(
                    it.id(),
                    it.itemId(),
                    it.id(),
                    it.progress(),
                    it.isComplete(),
                    it.result(),
                    it.path()
            ))
        }
        return result
    }
}
