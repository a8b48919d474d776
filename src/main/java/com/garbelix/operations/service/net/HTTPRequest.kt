/*
 * Builds and sends multipart/form-data POSTs over HttpURLConnection on the calling thread. The
 * plain post sends text fields only. The file posts first read every file, check the size limit
 * and optionally re-encode images as JPEG, then pass the parts to send. send assembles the whole
 * body in memory, writes it in 8 KB chunks while reporting progress, and reports either the reply
 * text or one failure. cancel may come from another thread, hence the volatile fields; once
 * cancelled, no reply or failure is delivered.
 */
package com.garbelix.operations.service.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils

import com.garbelix.operations.utils.Constant
import com.garbelix.operations.utils.LogUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * One multipart/form-data POST, sent on the calling thread. Progress is the share of the body
 * written, in percent.
 */
class HTTPRequest {
    /**
     * 0 means unset; recompress treats both this and quality that way.
     */
    private var inSampleSize = 0
    private var quality = 0
    /**
     * Set by send, so a cancel from another thread can disconnect the open request.
     */
    @Volatile
    private var connection: HttpURLConnection? = null
    @Volatile
    private var cancelled = false

    private class FilePart(val name: String, val fileName: String, val contentType: String, val bytes: ByteArray)

    /** With either set above 0, images are decoded with that sample size and sent as JPEG. */
    fun setInSampleSize(inSampleSize: Int) {
        this.inSampleSize = inSampleSize
    }

    fun setQuality(quality: Int) {
        this.quality = quality
    }

    /** Stops the request; the listener hears nothing more of it. */
    fun cancel() {
        cancelled = true
        // Disconnecting makes a blocking write or read in send throw, and that failure goes
        // unreported because cancelled is already true.
        connection?.disconnect()
    }

    fun post(url: String, headers: Map<String, String>, bodyParameters: Map<String, String>, listener: HTTPResponseListener) {
        send(url, headers, bodyParameters, emptyList(), listener)
    }

    fun post(context: Context, url: String, headers: Map<String, String>, bodyParameters: Map<String, String>,
             file: MultipartFormDataFile, listener: HTTPResponseForFileUploadListener) {
        // The single file goes under the key "file", with no size limit.
        post(context, url, headers, bodyParameters, mapOf("file" to file), 0, listener)
    }

    /**
     * Each file goes under its key. maxSize is in KB; 0 sets no limit. A file past it, or one that
     * can't be read, stops the request before anything is sent.
     */
    fun post(context: Context, url: String, headers: Map<String, String>, bodyParameters: Map<String, String>,
             files: Map<String, MultipartFormDataFile>, maxSize: Int, listener: HTTPResponseForFileUploadListener) {
        val parts = ArrayList<FilePart>()
        for ((key, file) in files) {
            // Every file is read fully into memory before anything is sent.
            val bytes = readBytes(context, file)
            if (bytes == null) {
                listener.onFileException(Constant.Error.FILE_UNREADABLE)
                return
            }
            // Example: maxSize 1024 allows up to 1,048,576 bytes, so a 1,048,577-byte file reports
            // FILE_TOO_LARGE. The limit applies to the bytes as read, before recompression.
            if (maxSize > 0 && bytes.size > maxSize * 1024L) {
                listener.onFileException(Constant.Error.FILE_TOO_LARGE)
                return
            }
            val jpeg = recompress(bytes)
            // Re-encoded files are labelled image/jpeg. Everything else, including images when no
            // recompression is set, goes as application/octet-stream.
            parts.add(FilePart(key, file.name, if (jpeg != null) "image/jpeg" else "application/octet-stream", jpeg ?: bytes))
        }
        send(url, headers, bodyParameters, parts, listener)
    }

    private fun readBytes(context: Context, file: MultipartFormDataFile): ByteArray? {
        return try {
            // A filesystem path wins over the content URI when both are present.
            if (!TextUtils.isEmpty(file.absolutePath)) {
                File(file.absolutePath).readBytes()
            } else {
                // openInputStream returning null also yields null, which the caller reports as
                // unreadable.
                context.contentResolver.openInputStream(Uri.parse(file.uri))?.use { it.readBytes() }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "can't read ${file.uri}", e)
            null
        }
    }

    /** The image sent as JPEG, or null when nothing is to be recompressed or it is no image. */
    private fun recompress(bytes: ByteArray): ByteArray? {
        if (inSampleSize <= 0 && quality <= 0) {
            return null
        }
        val options = BitmapFactory.Options()
        // A sample size of 0 (when only quality is set) becomes 1, full resolution; inSampleSize 2
        // halves each side.
        options.inSampleSize = Math.max(inSampleSize, 1)
        // Bytes that don't decode as an image, such as a video, make this return null, and the
        // caller sends them unchanged.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        val out = ByteArrayOutputStream()
        // Example: quality 0 with inSampleSize 2 gives a half-size JPEG at quality 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, if (quality > 0) quality else 100, out)
        // Released at once, since only the encoded bytes are kept.
        bitmap.recycle()
        return out.toByteArray()
    }

    private fun send(url: String, headers: Map<String, String>, fields: Map<String, String>, files: List<FilePart>,
                     listener: HTTPResponseListener) {
        // A random boundary makes it unlikely to occur inside any field value or file.
        val boundary = "----ops" + UUID.randomUUID().toString().replace("-", "")
        val body = ByteArrayOutputStream()
        for ((name, value) in fields) {
            // Text fields come before the files; toByteArray encodes them as UTF-8.
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        for (part in files) {
            body.write(("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"; filename=\"${part.fileName}\"\r\n" +
                    "Content-Type: ${part.contentType}\r\n\r\n").toByteArray())
            body.write(part.bytes)
            body.write("\r\n".toByteArray())
        }
        // The closing delimiter is the boundary followed by two dashes.
        body.write("--$boundary--\r\n".toByteArray())
        val bytes = body.toByteArray()
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Stored before the cancelled check, so a cancel that races with this point still
            // finds a connection to disconnect.
            connection = conn
            // A cancel that arrived earlier returns without sending anything; finally still
            // disconnects.
            if (cancelled) {
                return
            }
            conn.requestMethod = "POST"
            conn.doOutput = true
            // The body is built in memory, so its exact length is known; it streams with a
            // Content-Length header instead of being buffered again by the connection.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Caller headers are set after Content-Type, so they can replace it.
            headers.forEach { (key, value) -> conn.setRequestProperty(key, value) }
            conn.outputStream.use { out ->
                var sent = 0
                while (sent < bytes.size) {
                    val count = Math.min(CHUNK_SIZE, bytes.size - sent)
                    out.write(bytes, sent, count)
                    sent += count
                    // Example: a 20,000-byte body reports 40.96, 81.92 and 100 after writes of
                    // 8192, 8192 and 3616 bytes.
                    listener.onProgress(sent * 100f / bytes.size)
                }
            }
            val status = conn.responseCode
            // Any status outside 2xx becomes an IOException, so the listener gets it through
            // onFailure instead of onResponse.
            if (status !in 200..299) {
                throw IOException("HTTP $status from $url")
            }
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            // A cancel during the read holds back the reply.
            if (!cancelled) {
                listener.onResponse(response)
            }
        } catch (e: Exception) {
            if (!cancelled) {
                listener.onFailure(e)
            }
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private const val TAG = "HTTPRequest"
        private const val CHUNK_SIZE = 8 * 1024
    }
}
