/*
 * Stand-in for the maker's payment SDK (not served by any registry): how a purchase ends.
 */
package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCRepaymentItem;

public interface IGPCRepaymentListener {
    void onGatewayFailed(GPCException ex, GPCRepaymentItem item);

    void onRepaymentFailed(GPCException ex, GPCRepaymentItem item);

    void onTransactionPurchaseFailed(GPCException ex, GPCRepaymentItem item);

    void onTransactionPurchaseFinished(GPCException ex, GPCRepaymentItem item);

    void onTransactionPurchasePurchased(GPCException ex, GPCRepaymentItem item);

    void onTransactionPurchasePurchasing(GPCException ex, GPCRepaymentItem item);
}
