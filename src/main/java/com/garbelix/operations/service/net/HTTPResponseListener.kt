/*
 * Callback contract for an HTTP request: failure, raw response body, or progress.
 */
package com.garbelix.operations.service.net

import org.json.JSONException

interface HTTPResponseListener {
    fun onFailure(exception: Exception)
    @Throws(JSONException::class)
    fun onResponse(responseString: String)
    fun onProgress(progress: Float)
}
