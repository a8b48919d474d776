/*
 * Base for services that need a Context: it creates fresh HTTPRequests and reads back the cookie
 * BaseWebActivity stores for a session's pages.
 */
package com.garbelix.operations.service

import android.content.Context

import com.garbelix.operations.service.net.HTTPRequest

open class BaseService(val context: Context) {

    /**
     * A new request on each call, since an HTTPRequest keeps its connection and its cancelled
     * flag.
     */
    fun createHTTPRequest(): HTTPRequest = HTTPRequest()

    /** The cookie the panel kept for the session's pages, or "" when there is none. */
    fun getCookie(sessionName: String): String =
            context.getSharedPreferences(COOKIES, Context.MODE_PRIVATE).getString(sessionName, "") ?: ""

    companion object {
        /** The preferences the panels keep their pages' cookies in, one key per session name. */
        const val COOKIES = "ops_cookies"
    }
}
