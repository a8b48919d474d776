/*
 * Carries a panel, page type and game id through an asynchronous token request. onResult may come
 * on any thread and moves the token and an "errorCode:N" text onto the panel's UI thread.
 */
package com.garbelix.tsh.ui

import com.garbelix.operations.base.ISSOTokenCallback
import com.garbelix.tsh.bean.TSHType

/**
 * Receives the SSO token asked for by the controller's load(type) and loads the page on its UI
 * thread.
 */
class SsoTokenCallback(val controller: TSHybridWebViewController, val type: TSHType?, val gameId: String?) : ISSOTokenCallback {

    override fun onResult(errorCode: Int, token: String?) {
        controller.runOnUiThread(SsoTokenRunnable(this, token, "errorCode:$errorCode"))
    }
}
