/*
 * The operations one upload offers: excute starts it, cancel stops it, and the rest read its path,
 * progress, result and ids.
 */
package com.garbelix.operations.service.upload

/**
 * One file's upload, as UploadFileManager keeps it.
 */
interface UploadTask {
    fun excute()
    fun cancel()
    fun path(): String
    fun progress(): Float
    fun result(): String
    fun isComplete(): Boolean
    fun id(): String
    fun itemId(): String
    fun fileId(): Long
}
