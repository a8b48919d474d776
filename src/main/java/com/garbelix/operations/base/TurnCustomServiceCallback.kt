/*
 * Completes a gpc.turnCustomService request. When the host's token arrives, on whatever thread, it
 * switches to the UI thread, ends the progress bar and loads the tickets page in the handler's
 * WebView with the panel's common headers.
 */
package com.garbelix.operations.base

import android.text.TextUtils

import com.garbelix.operations.utils.LogUtils
import com.garbelix.operations.utils.tshWebTicket
import com.garbelix.tsh.TSHybridKotlin

/**
 * Receives the token asked for by gpc.turnCustomService and opens the tickets page with it.
 */
class TurnCustomServiceCallback(private val handler: JavaScriptHandlerImpl,
                                private val proxy: ICompatProxy) : ISSOTokenCallback {

    override fun onResult(errorCode: Int, token: String?) {
        handler.activity.runOnUiThread {
            handler.operationListener.onProgress(100)
            // An empty token is logged but still used, so the page opens without a sign-in token
            // rather than not at all.
            if (TextUtils.isEmpty(token)) {
                LogUtils.e(BaseWebActivity.TAG, "get web sso token error.$errorCode")
            }
            val url = tshWebTicket(handler.activity, proxy.gameId, token ?: "",
                    TSHybridKotlin.sharedInstance().repayment != null, null)
            // The cast holds only while the handler's activity is a BaseWebActivity.
            handler.webView.loadUrl(url, (handler.activity as BaseWebActivity).commonHeaders)
        }
    }
}
