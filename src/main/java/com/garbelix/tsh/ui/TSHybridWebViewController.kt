/*
 * Activity that hosts the ticket web pages and an optional repayment bridge between the page's
 * JavaScript and a payment SDK. parseIntent picks the page type from intent extras, and load asks
 * the compat proxy for a web SSO token through an SsoTokenCallback. That callback carries this
 * controller, the type and the game id, which SsoTokenRunnable reads to build and load the URL.
 * init finds out whether the repayment classes can be loaded and, if so, connects the shared
 * repayment instance. Repayment events and query results go to jsHandler, and each repayment call
 * is wrapped in a try/catch that logs failures instead of crashing the activity.
 */
package com.garbelix.tsh.ui

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.webkit.WebView

import com.garbelix.operations.base.BaseWebActivity
import com.garbelix.operations.base.CompatProxyManager
import com.garbelix.operations.utils.EventHub
import com.garbelix.operations.utils.KeyboardVisibilityListener
import com.garbelix.operations.utils.LogUtils
import com.garbelix.operations.utils.TSH_SESSION
import com.garbelix.sdk.error.GPCException
import com.garbelix.sdk.payment.GPCRepaymentCompatProxy
import com.garbelix.sdk.payment.IGPCRepayment
import com.garbelix.sdk.payment.bean.GPCProduct
import com.garbelix.sdk.payment.bean.GPCRepaymentItem
import com.garbelix.sdk.payment.listener.IGPCRepaymentListener
import com.garbelix.sdk.payment.listener.IQueryRepaymentProductsListener
import com.garbelix.tsh.TSHybridKotlin
import com.garbelix.tsh.bean.TSHType

import org.json.JSONObject

class TSHybridWebViewController : BaseWebActivity(), View.OnClickListener,
    KeyboardVisibilityListener {

    /**
     * Set by parseIntent and used by every load path; if it stays null, SsoTokenRunnable falls
     * through to the repayment URL.
     */
    var type: TSHType? = null
    var ticketId: String? = null
    var paramsJs: JSONObject? = null
    var isRepaymentExist = true
    /**
     * Typed as Any, so callers check for IGPCRepayment before using it; it is assigned only in
     * init, from the shared TSHybridKotlin instance.
     */
    var repayment: Any? = null


    override fun getModuleName(): String {
        return "TSH"
    }


    /**
     * The page counts as a ticket page when the current URL contains "cs-ticket"; canGoBack
     * returns true only on such pages.
     */
    private val isTicketPage: Boolean
        get() {
            val url = currentURL

            return url != null && url.contains("cs-ticket")
        }

    override fun canGoBack(): Boolean {
        return isTicketPage
    }

    override fun getSessionName(): String {
        return TSH_SESSION
    }

    override fun homepage() {
        load(type)
    }

    override fun init() {
        // These headers go into commonHeaders, which SsoTokenRunnable later passes to loadUrl, so
        // every page load sends them.
        commonHeaders["x-gpc-ticket-hybrid"] = "1"
        commonHeaders["x-gpc-evo"] = "1;gpc=s2"
        try {
            // The result is stored so that onActivityResult, onQueryProducts and onRepay can
            // return early when the repayment SDK is missing.
            isRepaymentExist = isRepaymentExist()
            if (isRepaymentExist) {
                // Each SDK event is forwarded unchanged to jsHandler; if jsHandler is null at that
                // moment, the event is dropped.
                val listener = object : IGPCRepaymentListener {
                    override fun onGatewayFailed(ex: GPCException?, item: GPCRepaymentItem?) {
                        jsHandler?.onGatewayFailed(ex, item)
                    }

                    override fun onRepaymentFailed(ex: GPCException?, item: GPCRepaymentItem?) {
                        jsHandler?.onRepaymentFailed(ex, item)
                    }

                    override fun onTransactionPurchaseFailed(ex: GPCException?, item: GPCRepaymentItem?) {
                        jsHandler?.onTransactionPurchaseFailed(ex, item)
                    }

                    override fun onTransactionPurchaseFinished(ex: GPCException?, item: GPCRepaymentItem?) {
                        jsHandler?.onTransactionPurchaseFinished(ex, item)
                    }

                    override fun onTransactionPurchasePurchased(ex: GPCException?, item: GPCRepaymentItem?) {
                        jsHandler?.onTransactionPurchasePurchased(ex, item)
                    }

                    override fun onTransactionPurchasePurchasing(ex: GPCException?, item: GPCRepaymentItem?) {
                        jsHandler?.onTransactionPurchasePurchasing(ex, item)
                    }
                }
                // If the shared instance has no repayment object, the field stays null and
                // isRepaymentAble is false even though the classes exist.
                if (TSHybridKotlin.sharedInstance().repayment != null) {
                    repayment = TSHybridKotlin.sharedInstance().repayment
                    TSHybridKotlin.sharedInstance().repayment?.let { repayment ->
                        repayment.setRepaymentCompatProxy(object : GPCRepaymentCompatProxy {
                            override fun getUserId(): String? {
                                return CompatProxyManager.sharedInstance().proxy?.userId
                            }
                        })
                    }
                    // initialize runs after the user-id proxy is set and receives this activity
                    // together with the forwarding listener.
                    TSHybridKotlin.sharedInstance().repayment?.let {
                        it.initialize(this, listener)
                    }
                }
            }
        } catch (e: Exception) {
            // Any setup failure is only logged, so super.init below still runs and the web pages
            // load without repayment.
            LogUtils.e(TAG, "repayment error.", e)
        }
        super.init()
    }

    /**
     * True only when the SDK classes were found and a repayment object was obtained; the URL
     * builders receive this flag.
     */
    val isRepaymentAble: Boolean
        get() = isRepaymentExist && repayment != null

    override fun load() {
        load(type)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (!isRepaymentExist) {
                return
            }
            if (repayment is IGPCRepayment) {
                (repayment as IGPCRepayment).onActivityResult(requestCode, resultCode, data)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "repayment error.", e)
        }
    }

    override fun onQueryProducts(webview: WebView) {
        LogUtils.d(TAG, "onQueryProducts")
        try {
            if (!isRepaymentExist) {
                return
            }
            if (repayment is IGPCRepayment) {
                (repayment as IGPCRepayment).queryProducts(object : IQueryRepaymentProductsListener {
                    override fun onQueried(ex: GPCException?, hasProcessingOrder: Boolean, products: List<GPCProduct>?) {
                        jsHandler?.onQueried(ex, hasProcessingOrder, products)
                    }
                })
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "repayment error.", e)
        }
    }

    /**
     * Only productId is copied into the repayment item before it is handed to repay.
     */
    override fun onRepay(productId: String, num: String, webview: WebView) {
        LogUtils.d(TAG, "onRepay")
        try {
            if (!isRepaymentExist) {
                return
            }
            val repaymentItem = GPCRepaymentItem()
            repaymentItem.id = productId
            if (repayment is IGPCRepayment) {
                (repayment as IGPCRepayment).repay(repaymentItem)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "repayment error.", e)
        }
    }

    /**
     * Extras are checked in a fixed order: list, then repayment, then detail, then the default
     * tickets page. Because each earlier branch returns, PARAMS is parsed only for the tickets
     * page. For example, an intent with SHOW_TICKETS_LIST="1" and PARAMS set gives type LIST and
     * leaves paramsJs unchanged.
     */
    override fun parseIntent(openView: Boolean, intent: Intent?) {
        super.parseIntent(openView, intent)
        val listValue = intent?.getStringExtra(KEY_SHOW_TICKETS_LIST)
        LogUtils.d(TAG, "parseIntent openView:$openView value:$listValue")
        if (!TextUtils.isEmpty(listValue)) {
            type = TSHType.LIST
            return
        }
        val repaymentValue = intent?.getStringExtra(KEY_SHOW_REPAYMENT)
        LogUtils.d(TAG, "parseIntent openView:$openView value:$repaymentValue")
        if (!TextUtils.isEmpty(repaymentValue)) {
            type = TSHType.REPAYMENT
            return
        }

        val detailValue = intent?.getStringExtra(KEY_SHOW_TICKET_DETAIL)
        LogUtils.d(TAG, "parseIntent openView:$openView value:$detailValue")
        if (!TextUtils.isEmpty(detailValue)) {
            // The detail id can be absent, in which case ticketId is null.
            ticketId = intent?.getStringExtra(KEY_TICKET_DETAIL_ID)
            LogUtils.d(TAG, "TICKET_DETAIL:$ticketId")
            type = TSHType.TICKET_DETAIL
            return
        }

        type = TSHType.TICKETS

        val params = intent?.getStringExtra("PARAMS")
        if (!TextUtils.isEmpty(params)) {
            try {
                LogUtils.i(TAG, "pramas:$params")
                paramsJs = JSONObject(params)
            } catch (e: Exception) {
                LogUtils.e(TAG, "", e)
            }

        }
    }

    override fun reLoad() {
        load(type)
    }

    // With sExtentRepayment at -1 the class is looked up on the context class loader; otherwise 0 means present.
    fun isRepaymentExist(name: String = "com.garbelix.sdk.payment.listener.IGPCRepaymentListener"): Boolean {
        // Starting value: 0 gives true, -1 gives false unless the lookup below succeeds, and any
        // other value gives false. The lookup result is not written back to sExtentRepayment, so
        // each call with -1 repeats it.
        var result: Boolean = sExtentRepayment == 0
        when (sExtentRepayment) {
            -1 -> try {
                val classLoader = Thread.currentThread().contextClassLoader
                // A missing class throws ClassNotFoundException, which is caught, so the result
                // stays false.
                classLoader.loadClass(name)
                LogUtils.d(TAG, "$name exist.")
                result = true
            } catch (e: Exception) {
                LogUtils.d(TAG, "$name not exist.")
            }
        }
        return result
    }

    /**
     * If the compat proxy is null, no token is requested and no page loads; gameId itself may be
     * null.
     */
    fun load(type: TSHType?) {
        val gameId = CompatProxyManager.sharedInstance().proxy?.gameId
        CompatProxyManager.sharedInstance().proxy?.getSSOTokenForWeb(SsoTokenCallback(this, type, gameId))
    }

    companion object {
        const val KEY_SHOW_REPAYMENT = "SHOW_REPAYMENT"
        const val KEY_SHOW_TICKETS_LIST = "SHOW_TICKETS_LIST"
        const val KEY_SHOW_TICKET_DETAIL = "SHOW_TICKET_DETAIL"
        const val KEY_TICKET_DETAIL_ID = "TICKET_DETAIL_ID"
        /**
         * -1 means the class is checked at runtime, 0 treats repayment as present, and any other
         * value treats it as absent.
         */
        var sExtentRepayment = -1

        /**
         * Only the non-null arguments are added as extras. No page-type key is set, so the
         * launched activity opens the default tickets page, and PARAMS is applied.
         */
        fun showPanel(activity: Activity, backBtnBackground: Int?, exitBtnBackground: Int?, headerBackgroundColor: String?, params: String?) {
            val intent = Intent()
            intent.setClass(activity, TSHybridWebViewController::class.java)
            if (backBtnBackground != null) {
                intent.putExtra("BACK_BTN_ICON", backBtnBackground)
            }
            if (exitBtnBackground != null) {
                intent.putExtra("EXIT_BTN_ICON", exitBtnBackground)
            }
            if (headerBackgroundColor != null) {
                intent.putExtra("HEADER_BACKGROUND_COLOR", headerBackgroundColor)
            }
            if (params != null) {
                intent.putExtra("PARAMS", params)
            }
            activity.startActivity(intent)
        }

        fun closePanel() {
            // The event is tagged "TSH", the same value that getModuleName returns.
            EventHub.postEvent("ACTION_PANEL_CLOSE", "TSH")
        }
    }

}
