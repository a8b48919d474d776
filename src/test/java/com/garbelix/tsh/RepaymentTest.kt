/*
 * Checks how the hybrid panel drives a repayment service. setUp installs a recording Billing
 * before opening the panel. Each test then calls the page's "gpc" JavaScript bridge, or the
 * listener the panel handed over, and compares the script the panel last evaluated. Billing
 * inherits UnpaidRepayment, so every buyItem ends in a failed purchase, and the tests can check
 * the failure callbacks without a real payment.
 */
package com.garbelix.tsh

import android.app.Activity
import android.content.Intent

import com.garbelix.lastScript
import com.garbelix.lastUrl
import com.garbelix.openPanel
import com.garbelix.operations.base.JavaScriptHandlerImpl
import com.garbelix.operations.base.picker.ImageIntentPicker
import com.garbelix.pick
import com.garbelix.resetSdk
import com.garbelix.sdk.error.GPCException
import com.garbelix.sdk.payment.UnpaidRepayment
import com.garbelix.sdk.payment.bean.GPCProduct
import com.garbelix.sdk.payment.bean.GPCRepaymentItem
import com.garbelix.tsh.ui.TSHybridWebViewController

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RepaymentTest {
    /** The billing stand-in, noting what the panel asks of it. */
    class Billing : UnpaidRepayment() {
        var repaidId: String? = null
        var resultRequestCode: Int? = null
        /**
         * Records the id of the item the panel built from buyItem. The inherited repay then
         * reports a failed purchase with code 120701 to the listener the panel passed in
         * initialize.
         */
        override fun repay(item: GPCRepaymentItem) {
            repaidId = item.id
            super.repay(item)
        }
        /**
         * Keeps only the request code the panel forwarded; the result code and data are not
         * recorded.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            resultRequestCode = requestCode
        }
    }

    private val billing = Billing()
    private lateinit var panel: TSHybridWebViewController
    private lateinit var gpc: JavaScriptHandlerImpl

    @Before
    fun setUp() {
        resetSdk()
        // Installed after resetSdk and before openPanel, so the panel opened next is built with
        // this repayment.
        TSHybridKotlin.sharedInstance().repayment = billing
        panel = openPanel().get()
        // The bridge object is looked up under the name the panel registered it with, so tests
        // call it as the page's JavaScript would.
        gpc = shadowOf(panel.webView).getJavascriptInterface("gpc") as JavaScriptHandlerImpl
    }

    @Test
    fun thePanelHandsTheRepaymentItsProxyAndListener() {
        assertEquals("user-3", billing.compatProxy.userId)
        assertTrue(panel.lastUrl().contains("is_repayment_able=true"))
        // Only the item id is asserted here. The stub's failure code 120701 comes back to the page
        // as 100202.
        gpc.buyItem("gem", "2")
        assertEquals("gem", billing.repaidId)
        assertEquals("javascript:Repayment.payFailedCallback('100202', 'Transaction Purchase Failed')", panel.lastScript())
    }

    @Test
    fun withoutARepaymentPayCallsDoNothing() {
        // Cleared before a fresh panel opens, because the panel from setUp was already built with
        // Billing.
        TSHybridKotlin.sharedInstance().repayment = null
        val bare = openPanel().get()
        assertTrue(bare.lastUrl().contains("is_repayment_able=false"))
        val bareGpc = shadowOf(bare.webView).getJavascriptInterface("gpc") as JavaScriptHandlerImpl
        bareGpc.loadPayItems()
        bareGpc.buyItem("gem", "1")
        // No script was evaluated at all: both bridge calls returned without reaching the page.
        assertNull(shadowOf(bare.webView).lastEvaluatedJavascript)
    }

    @Test
    fun loadPayItemsSendsTheProductsToThePage() {
        billing.setProducts(listOf(GPCProduct("gem", "USD", 990000)))
        gpc.loadPayItems()
        // The price stays in micros (990000) and currencySymbol is empty. Every double quote is
        // escaped so the JSON fits inside the quoted script argument.
        val products = """[{"id":"gem","currencyCode":"USD","price":990000,"currencySymbol":""}]""".replace("\"", "\\\"")
        assertEquals("javascript:Repayment.payItemsLoadCallback('100101', '$products')", panel.lastScript())
    }

    @Test
    fun eachRepaymentCallbackReachesThePageWithItsCode() {
        val listener = billing.listener
        listener.onGatewayFailed(GPCException("1"), null)
        assertEquals("javascript:Repayment.payFailedCallback('100203', 'GatewayFailed')", panel.lastScript())
        listener.onRepaymentFailed(GPCException("1"), null)
        assertEquals("javascript:Repayment.payFailedCallback('100201', 'Repayment Failed')", panel.lastScript())
        // none() carries a null code, which is the success case.
        listener.onTransactionPurchaseFinished(GPCException.none(), null)
        assertEquals("javascript:Repayment.paySuccessCallback()", panel.lastScript())
        // Code 120704 maps to 100204, while the 120701 of the first test maps to 100202, so the
        // page code follows the exception's code.
        listener.onTransactionPurchaseFailed(GPCException("120704"), null)
        assertEquals("javascript:Repayment.payFailedCallback('100204', 'Transaction Purchase Failed')", panel.lastScript())
    }

    @Test
    fun activityResultsReachTheRepaymentAsWellAsThePickers() {
        gpc.openImagePicker(1, "item")
        // A cancelled result still reaches the repayment, carrying the image picker's request
        // code.
        panel.pick(resultCode = Activity.RESULT_CANCELED)
        assertEquals(ImageIntentPicker.REQUEST_CODE, billing.resultRequestCode)
    }
}
