/*
 * Turns the result of an SSO token request into a ticket web page. It chooses a URL builder from
 * callback.type, passes the controller's game id, repayment flag and parsed params to it, then
 * shows the controller's web view and loads the URL with the controller's common headers.
 */
package com.garbelix.tsh.ui

import android.text.TextUtils

import com.garbelix.operations.base.BaseWebActivity
import com.garbelix.operations.utils.LogUtils
import com.garbelix.operations.utils.tshWebTicket
import com.garbelix.operations.utils.tsxhTicketDetail
import com.garbelix.operations.utils.tsxhWebList
import com.garbelix.operations.utils.tsxhWebRepayment
import com.garbelix.tsh.bean.TSHType

class SsoTokenRunnable(private val callback: SsoTokenCallback, private val token: String?, private val message: String?) : Runnable {

    override fun run() {
        var token = token
        // A null or empty token is logged and replaced with an empty string, so the page still
        // loads without a token and the non-null assertions below cannot throw.
        if (TextUtils.isEmpty(token)) {
            LogUtils.e(BaseWebActivity.TAG, "get web sso token error.$message")
            token = ""
        }

        val toUrl:String

        if (TSHType.TICKETS == callback.type) {
            toUrl = tshWebTicket(callback.controller, callback.gameId, token!!, callback.controller.isRepaymentAble,
                    callback.controller.paramsJs)
        } else if (TSHType.LIST == callback.type) {
            toUrl = tsxhWebList(callback.controller, callback.gameId, token!!, callback.controller.isRepaymentAble,
                    callback.controller.paramsJs)
        } else if (TSHType.TICKET_DETAIL == callback.type) {
            toUrl = tsxhTicketDetail(callback.controller, callback.gameId, token!!, callback.controller.isRepaymentAble,
                    callback.controller.ticketId, callback.controller.paramsJs)
        } else {
            toUrl = tsxhWebRepayment(callback.controller, callback.gameId, token!!, callback.controller.isRepaymentAble,
                    callback.controller.paramsJs)
        }
        LogUtils.d(BaseWebActivity.TAG, "web url:$toUrl")
        callback.controller.showWebView()
        callback.controller.webView?.loadUrl(toUrl, callback.controller.commonHeaders)
    }
}
