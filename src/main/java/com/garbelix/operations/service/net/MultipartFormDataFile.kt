/*
 * Describes a file to send in a multipart form body.
 */
package com.garbelix.operations.service.net

interface MultipartFormDataFile {
    val uri: String
    val name: String
    val size: Long
    val absolutePath: String
}
