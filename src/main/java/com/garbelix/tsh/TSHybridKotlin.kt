/*
 * One eagerly built holder of the host's TSH settings. The private constructor leaves
 * sharedInstance as the only way in, and @JvmStatic lets Java call it directly.
 */
package com.garbelix.tsh

import com.garbelix.sdk.payment.IGPCRepayment

/**
 * The TSH module's settings from the host app.
 */
class TSHybridKotlin private constructor() {

    /** The payment SDK the host app hands in; the panel offers repayment only when it is set. */
    var repayment: IGPCRepayment? = null

    companion object {
        private val instance = TSHybridKotlin()

        @JvmStatic
        fun sharedInstance(): TSHybridKotlin = instance
    }
}
