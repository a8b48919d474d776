/*
 * The contract of the bridge object a WebView exposes to its page.
 */
package com.garbelix.operations.base

interface IJavaScriptHandler {
    /** The name the page calls the handler by. */
    fun methodName(): String

    fun handler()

    fun stub()
}
