package com.garbelix.tsh.ui

import android.text.TextUtils

import com.garbelix.operations.base.BaseWebActivity
import com.garbelix.operations.utils.LogUtils
import com.garbelix.operations.utils.tshWebTicket
import com.garbelix.operations.utils.tsxhTicketDetail
import com.garbelix.operations.utils.tsxhWebList
import com.garbelix.operations.utils.tsxhWebRepayment
import com.garbelix.tsh.bean.TSHType

/**
 * Turns the fetched token into a page URL and loads it in the controller's web view.
 */
class SsoTokenRunnable(private val outer: SsoTokenCallback, private val token: String?, private val message: String?) : Runnable {

    override fun run() {
        var token = token
        // A missing token is logged and replaced with "", so the page still loads and the !! calls
        // below cannot throw.
        if (TextUtils.isEmpty(token)) {
            LogUtils.e(BaseWebActivity.TAG, "get web sso token error.$message")
            token = ""
        }

        val toUrl:String

        // Any other type, including null, falls through to the repayment URL.
        if (TSHType.TICKETS == outer.type) {
            toUrl = tshWebTicket(outer.controller, outer.gameId, token!!, outer.controller.isRepaymentAble,
                    outer.controller.paramsJs)
        } else if (TSHType.LIST == outer.type) {
            toUrl = tsxhWebList(outer.controller, outer.gameId, token!!, outer.controller.isRepaymentAble,
                    outer.controller.paramsJs)
        } else if (TSHType.TICKET_DETAIL == outer.type) {
            toUrl = tsxhTicketDetail(outer.controller, outer.gameId, token!!, outer.controller.isRepaymentAble,
                    outer.controller.ticketId, outer.controller.paramsJs)
        } else {
            toUrl = tsxhWebRepayment(outer.controller, outer.gameId, token!!, outer.controller.isRepaymentAble,
                    outer.controller.paramsJs)
        }
        LogUtils.d(BaseWebActivity.TAG, "web url:$toUrl")
        outer.controller.showWebView()
        // commonHeaders include the x-gpc headers set in init.
        outer.controller.webView?.loadUrl(toUrl, outer.controller.commonHeaders)
    }
}
