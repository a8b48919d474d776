/*
 * Connects a WebView page to native features in both directions. The page calls the
 * @JavascriptInterface methods to open pickers and the image viewer, send mail, share, open URLs,
 * change title and navigation bar state, and query or buy products; most of these forward to
 * IJavaScriptOperationListener or a utility class. Native code reports back through the other
 * public methods, such as picker results, payment outcomes and keyboard or navigation events. Each
 * of these builds a script with JavascriptCreater and runs it through loadUrl. Opening a picker
 * stores currentItemId, and onActivityResult later stamps it, with channelIdentify, on every
 * picked file before handing the files to UploadFileManager.
 */
package com.garbelix.operations.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.ActivityCompat

import com.garbelix.operations.base.picker.PickerManager
import com.garbelix.operations.sdk.R
import com.garbelix.operations.service.upload.UploadFileManager
import com.garbelix.operations.service.upload.UploadStateTaskListener
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ
import com.garbelix.operations.utils.EmailUtils
import com.garbelix.operations.utils.LogUtils
import com.garbelix.operations.utils.getAppName
import com.garbelix.operations.utils.gotoAppPermissionSettingPage
import com.garbelix.operations.utils.ShareUtils
import com.garbelix.operations.utils.WebViewUtils
import com.garbelix.sdk.error.GPCException
import com.garbelix.sdk.payment.bean.GPCProduct
import com.garbelix.sdk.payment.bean.GPCRepaymentItem

import org.json.JSONArray
import org.json.JSONObject

/**
 * isIntentModel is used only to build the PickerManager; activity and webView serve as the host
 * for dialogs, pickers and script execution.
 */
class JavaScriptHandlerImpl(val activity: Activity,
                            val webView: WebView,
                            val operationListener: IJavaScriptOperationListener,
                            val isIntentModel: Boolean) : IJavaScriptHandler {
    /**
     * Result codes sent to the page: the query codes go to payItemsLoadCallback from onQueried,
     * and the failure and cancel codes go to payFailedCallback.
     */
    companion object {
        internal var TAG = "JavaScriptHandlerImpl"

        /**
         * Request code passed with the storage permission request in
         * showRequestPermissionsTipDialog.
         */
        private var REQUEST_CODE_ASK_PERMISSIONS = 10002

        private var REPAYMENT_FAILED = 100201
        private var TRANSACTION_PURCHASE_FAILED = 100202
        private var GATEWAY_FAILED = 100203
        private var TRANSACTION_PURCHASE_CANCEL = 100204

        private var QUERY_PRODUCTS_SUCCESS = 100101
        private var QUERY_PRODUCTS_FAILED = 100102
        private var HAS_PROCESSING_ORDER = 100103
    }

    /**
     * Maximum picker selection; it stays 9 until a picker is opened with a non-zero maximum, and
     * reverts to 9 whenever the page passes 0.
     */
    private var currentLimitCount = 9

    /**
     * Item id from the latest picker open; onActivityResult uses it for the limit check and for
     * every picked file's itemId.
     */
    private var currentItemId = ""
    /**
     * Set from the page through setChannelIdentify, where null becomes an empty string, and copied
     * onto each upload.
     */
    var channelIdentify = ""
        private set

    /**
     * The host must forward its activity and permission results here so that pickerManager can
     * complete a pick.
     */
    private var pickerManager = PickerManager(isIntentModel, activity)

    override fun methodName(): String {
        return "gpc"
    }

    override fun handler() {

    }

    override fun stub() {

    }

    /**
     * Hops to the UI thread because the caller's thread is not assumed and WebView scripts must
     * run there.
     */
    fun onKeyboardVisible(visible: Boolean, height: Int) {
        LogUtils.d(TAG, "onKeyboardVisible:" + visible + ", " + height);
        this.runOnUiThread {
            val keyboardDisplay = JavascriptCreater.Keyboard.displayHeight(height)
            loadUrl(keyboardDisplay)
        }
    }

    /**
     * Unlike the keyboard and payment callbacks, this and the next three methods run their script
     * on the calling thread.
     */
    fun scrollToTop() {
        val javascript = JavascriptCreater.webViewScrollToTop()
        loadUrl(javascript)
    }

    fun goBack() {
        val javascript = JavascriptCreater.localHistoryGoBack()
        loadUrl(javascript)
    }

    fun onClose() {
        val onCloseCallback = JavascriptCreater.onClose()
        loadUrl(onCloseCallback)
    }

    fun clearChatList() {
        val clearList = JavascriptCreater.chatListClear()
        loadUrl(clearList)
    }

    /**
     * Does nothing when the picker returns null or no photo models. For each model it adds one
     * UploadFileInfoJ and one listener at the same index, so the two lists given to uploadFile
     * pair up. Type "image" selects the image script generator; any other type selects the media
     * one.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = pickerManager.onActivityResult(requestCode, resultCode, data)
        if (result?.photoModels != null) {
            val type = result.type
            val photoModelList = result.photoModels

            val uploadJs = if ("image" == type) JavascriptCreater.UploadImg() else JavascriptCreater.UploadMedia()

            val uploadStateTaskListenerList = ArrayList<UploadStateTaskListener>()
            val uploadFileList = ArrayList<UploadFileInfoJ>()
            for (item in photoModelList) {
                val fileInfoJ = UploadFileInfoJ(item)
                fileInfoJ.moduleName = operationListener.moduleName
                fileInfoJ.channelIdentify = channelIdentify
                fileInfoJ.itemId = currentItemId
                // non-negative hash of the file info followed by the file name
                fileInfoJ.uploadId = fileInfoJ.hashCode().and(0x7fffffff).toString() + item.name

                uploadFileList.add(fileInfoJ)
                uploadStateTaskListenerList.add(createUploadStateTaskListener(uploadJs))
            }
            // The page receives the picked count for the current item before any upload script.
            val limitCheck = uploadJs.checkLimitNum(currentItemId, uploadFileList.size)
            loadUrl(limitCheck)
            // Only the LiveChat module gets the prepare script carrying the comma-joined upload
            // ids, and it is sent before uploading starts.
            if ("LiveChat" == operationListener.moduleName) {
                val prepareJs = uploadJs.prepare(prepardUpload(uploadFileList))
                loadUrl(prepareJs)
            }

            UploadFileManager.sharedInstance().uploadFile(activity, uploadFileList, uploadStateTaskListenerList)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        pickerManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Ignores ex and item and always reports REPAYMENT_FAILED.
     */
    fun onRepaymentFailed(ex: GPCException?, item: GPCRepaymentItem?) {
        LogUtils.i(TAG, "onRepaymentFailed:" + REPAYMENT_FAILED)
        this.runOnUiThread {
            val repayment = JavascriptCreater.Repayment.payFailedCallback(REPAYMENT_FAILED, "Repayment Failed")
            loadUrl(repayment)
        }
    }

    fun onTransactionPurchasePurchasing(ex: GPCException?, item: GPCRepaymentItem?) {
    }

    /**
     * ex must be non-null. The result is TRANSACTION_PURCHASE_CANCEL only when ex is flagged
     * occurred with the cancel code, and TRANSACTION_PURCHASE_FAILED otherwise.
     */
    fun onTransactionPurchaseFailed(ex: GPCException?, item: GPCRepaymentItem?) {
        var code = TRANSACTION_PURCHASE_FAILED
        LogUtils.i(TAG, "onTransactionPurchaseFailed(raw code):" + ex?.code)
        // "120704" marks a purchase cancelled by the user
        if (ex!!.isOccurred && TextUtils.equals(ex.code, "120704")) {
            code = TRANSACTION_PURCHASE_CANCEL
        }
        LogUtils.d(TAG, "onTransactionPurchaseFailed:" + code)
        this.runOnUiThread {
            LogUtils.i(TAG, "onTransactionPurchaseFailed:" + code)
            val repayment = JavascriptCreater.Repayment.payFailedCallback(code, "Transaction Purchase Failed")
            loadUrl(repayment)
        }
    }

    /**
     * Reports success whatever ex and item contain.
     */
    fun onTransactionPurchaseFinished(ex: GPCException?, item: GPCRepaymentItem?) {
        LogUtils.i(TAG, "onTransactionPurchaseFinished")
        this.runOnUiThread {
            val paySuccess = JavascriptCreater.Repayment.paySuccessCallback()
            loadUrl(paySuccess)
        }
    }

    fun onTransactionPurchasePurchased(ex: GPCException?, item: GPCRepaymentItem?) {
    }

    fun onGatewayFailed(ex: GPCException?, item: GPCRepaymentItem?) {
        LogUtils.i(TAG, "onGatewayFailed:" + GATEWAY_FAILED)
        this.runOnUiThread {
            val repayment = JavascriptCreater.Repayment.payFailedCallback(GATEWAY_FAILED, "GatewayFailed")
            loadUrl(repayment)
        }
    }

    /**
     * The code starts as QUERY_PRODUCTS_FAILED and becomes QUERY_PRODUCTS_SUCCESS only when ex is
     * non-null and isNone; a null ex leaves it failed with an empty array. hasProcessingOrder
     * overrides both results. For example, isNone with two products and a processing order sends
     * HAS_PROCESSING_ORDER together with both products.
     */
    fun onQueried(ex: GPCException?, hasProcessingOrder: Boolean, products: List<GPCProduct>?) {
        val productArray = JSONArray()
        var returnCode = QUERY_PRODUCTS_FAILED
        ex?.run {
            if (isNone) {
                products?.let {
                    for (product in it) {
                        val item = JSONObject().apply {
                            put("id", product.id)
                            put("currencyCode", product.currencyCode)
                            // The price goes out as raw micros, and currencySymbol is always
                            // empty.
                            put("price", product.priceAmountMicros)
                            put("currencySymbol", "")
                        }
                        productArray.also { array ->
                            array.put(item)
                        }
                    }
                }
                returnCode = QUERY_PRODUCTS_SUCCESS
            }
        }
        if (hasProcessingOrder) {
            returnCode = HAS_PROCESSING_ORDER
        }
        this.runOnUiThread {
            LogUtils.i(TAG, "productArray:$productArray")
            val repayment = JavascriptCreater.Repayment.payItemsLoadCallback(returnCode, productArray)
            loadUrl(repayment)
        }
    }

    /*
     * 绑定到htmljavascript的gpc对象的method.
     */
    @JavascriptInterface
    fun openImagePicker(maximumOfImage: Int, itemId: String) {
        // Called from page script. A maximum of 0 falls back to 9 (0 gives 9, 3 gives 3), and the
        // picker gets an empty configuration.
        LogUtils.d(TAG, "openImagePicker")
        LogUtils.d(TAG, "maximumOfImage:" + maximumOfImage)
        LogUtils.d(TAG, "currentItemId:" + itemId)

        currentLimitCount = maximumOfImage
        currentItemId = itemId
        if (maximumOfImage == 0) {
            currentLimitCount = 9
        }

        pickerManager.pickupImage(currentLimitCount, itemId, "")
    }

    @JavascriptInterface
    fun openMediaPicker(maximumOfImage: Int, itemId: String, configuration: String) {
        // Same limit rule as openImagePicker, but the page's configuration string is passed
        // through to the media picker.
        LogUtils.i(TAG, "openMediaPicker")
        LogUtils.d(TAG, "maximumOfImage:" + maximumOfImage)
        LogUtils.d(TAG, "itemId:" + itemId)
        LogUtils.d(TAG, "configuration:" + configuration)

        currentLimitCount = maximumOfImage
        currentItemId = itemId
        if (maximumOfImage == 0) {
            currentLimitCount = 9
        }

        pickerManager.pickupMedia(currentLimitCount, itemId, configuration)
    }

    @JavascriptInterface
    fun openImageViewer(itemId: String, taskId: String, url: String) {
        // Opens the viewer with the single file UploadFileManager tracks for taskId; if its path
        // is empty, nothing is shown.
        val urlList = ArrayList<String>()
        val sourceList = ArrayList<Long>()
        val item = UploadFileManager.sharedInstance().getUploadingFile(taskId)
        val source = UploadFileManager.sharedInstance().getUploadingFileId(taskId)
        if (!TextUtils.isEmpty(item)) {
            urlList.add(item)
            sourceList.add(source)

            ImageViewer.show(activity, urlList, sourceList)
        }
    }

    @JavascriptInterface
    fun deleteImage(itemId: String, taskId: String) {
        // Cancels the upload identified by taskId.
        LogUtils.i(TAG, "deleteImage")
        UploadFileManager.sharedInstance().cancel(taskId)
    }

    @JavascriptInterface
    fun sendMail(title: String?, to: String?, content: String?, extra: String?) {
        LogUtils.i(TAG, "sendMail(Javascript) title:" + title + ", content:" + content + ", to:" + to + ", extra:" + extra)
        EmailUtils.sendEmailWithAllApps(activity, title, to, content)
    }

    @JavascriptInterface
    fun share(title: String?, content: String?, imageURL: String?, extra: String?) {
        LogUtils.i(TAG, "share(Javascript) title:" + title + ", content:" + content + ", imageURL:" + imageURL + ", extra:" + extra)
        ShareUtils.share(activity, title, content, imageURL)
    }

    @JavascriptInterface
    fun openNativeWeb(url: String?) {
        LogUtils.i(TAG, "web(Javascript) url:" + url)
        WebViewUtils.showURL(activity, url)
    }

    @JavascriptInterface
    fun turnCustomService() {
        // Without a proxy it only logs. Otherwise it reports progress 10 to the listener and then
        // asks the proxy for an SSO token, and TurnCustomServiceCallback receives this handler and
        // the proxy.
        LogUtils.i(TAG, "turnCustomService")
        if (null == CompatProxyManager.sharedInstance().proxy) {
            LogUtils.e(TAG, "proxy is null")
        } else {
            operationListener.onProgress(10)
            val pro = CompatProxyManager.sharedInstance().proxy

            pro.getSSOTokenForWeb(TurnCustomServiceCallback(this, pro))
        }
    }

    @JavascriptInterface
    fun setChannelIdentify(id: String?) {
        LogUtils.i(TAG, "setChannelIdentify(Javascript) id:" + id)
        this.channelIdentify = id ?: ""
    }

    @JavascriptInterface
    fun turnTo(type: String) {
        // The one-argument form uses mode 0.
        turnTo(type, 0)
    }

    @JavascriptInterface
    fun turnTo(type: String, mode: Int) {
        LogUtils.i(TAG, "turnTo:" + type + ", mode:" + mode)
        operationListener.onTurnTo(type, mode)
    }

    @JavascriptInterface
    fun closeView() {
        LogUtils.i(TAG, "closeView")
        operationListener.onCloseView()
    }

    @JavascriptInterface
    fun setTitle(title: String?) {
        LogUtils.d(TAG, "setTitle(Javascript) Title:" + title)
        operationListener.onSetTitle(title)
    }

    @JavascriptInterface
    fun setHomePageHidden(hidden: String?) {
        LogUtils.i(TAG, "setHomePageHidden:" + hidden)
        // Runs on the UI thread. A null or empty value is ignored; only the exact string "true"
        // hides the home page, so "TRUE" or "1" shows it. Exceptions thrown by the listener are
        // logged and do not propagate.
        runOnUiThread {
            try {
                if (TextUtils.isEmpty(hidden))
                    return@runOnUiThread

                operationListener.onSetHomePageHidden("true" == hidden)
            } catch (e: Exception) {
                LogUtils.e(TAG, "", e)
            }
        }
    }

    @JavascriptInterface
    fun setNavBarCloseButton(isHidden: Boolean) {
        // Forwarded on the calling thread, unlike the background colour, which is posted to the UI
        // thread.
        LogUtils.i(TAG, "setNavBarCloseButton:" + isHidden)
        operationListener.setNavBarCloseButton(isHidden)
    }

    @JavascriptInterface
    fun setNavBarBackGround(color: String?) {
        LogUtils.i(TAG, "setNavBarBackGround:" + color)
        runOnUiThread {
            operationListener.onSetNavBarBackGround(color)
        }
    }

    @JavascriptInterface
    fun loadPayItems() {
        // The listener receives the WebView; its product results come back through onQueried.
        operationListener.onQueryProducts(webView)
    }

    @JavascriptInterface
    fun buyItem(productId: String, num: String) {
        // productId and num are forwarded as received, without parsing num.
        operationListener.onRepay(productId, num, webView)
    }

    /**
     * From API 19 the script runs through evaluateJavascript with no result callback; before that,
     * the string is loaded as a URL.
     */
    fun loadUrl(js: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null)
        } else {
            webView.loadUrl(js)
        }
    }

    /**
     * Wraps the lambda as a Runnable for Activity.runOnUiThread, which runs it immediately when
     * already on the UI thread and posts it otherwise.
     */
    private fun runOnUiThread(action: (() -> Unit)?) {
        activity.runOnUiThread(action?.let { Runnable(it) })
    }

    /**
     * Joins the upload ids with commas, so ids "12a.jpg" and "34b.png" give "12a.jpg,34b.png". An
     * empty list returns null.
     */
    fun prepardUpload(fileBeans: ArrayList<UploadFileInfoJ>): String? {
        var taskIds: String? = null
        for (item in fileBeans) {
            taskIds = taskIds?.let { it + "," + item.uploadId.toString() } ?: item.uploadId.toString()
        }
        return taskIds
    }

    /**
     * Each file gets its own listener instance, and all of them share the same script generator.
     */
    fun createUploadStateTaskListener(uploadJs: JavascriptCreater.UploadJavascript): UploadStateTaskListener {
        return UploadStateTaskListenerImpl(this, uploadJs)
    }

    /**
     * shouldShowRequestPermissionRationale returning false leads to the in-app request dialog;
     * returning true leads to the dialog pointing at system settings.
     */
    fun requestPermissionsOrTip() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showRequestPermissionsTipDialog()
        } else {
            showGotoPermissionsSettingsTipDialog()
        }
    }

    /**
     * The title formats the app name into its string resource. The positive button requests
     * READ_EXTERNAL_STORAGE with REQUEST_CODE_ASK_PERMISSIONS.
     */
    fun showRequestPermissionsTipDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(String.format(activity.getString(R.string.ops_a_request_permissions_dialog_title),
                activity.getAppName()))
        builder.setMessage(R.string.ops_a_request_permissions_dialog_message)
        builder.setNegativeButton(R.string.ops_a_request_permissions_dialog_cancel, RequestPermissionsTipCancelListener())
        builder.setPositiveButton(R.string.ops_a_request_permissions_dialog_ok) { _, _ ->
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            activity.requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS)
        }
        builder.create().show()
    }

    /**
     * The title and message both format in the app name; the positive button opens the app's
     * permission settings page.
     */
    fun showGotoPermissionsSettingsTipDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(String.format(activity.getString(R.string.ops_a_request_permissions_tip_dialog_title),
                activity.getAppName()))
        builder.setMessage(String.format(activity.getString(R.string.ops_a_request_permissions_tip_dialog_message),
                activity.getAppName()))
        builder.setNegativeButton(R.string.ops_a_request_permissions_tip_dialog_know, GotoPermissionsSettingsTipKnowListener())
        builder.setPositiveButton(R.string.ops_a_request_permissions_tip_dialog_go_setting) { _, _ ->
            activity.gotoAppPermissionSettingPage()
        }
        builder.create().show()
    }

    /**
     * Returns true for an empty array, and false as soon as any entry is PERMISSION_DENIED.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }
}
