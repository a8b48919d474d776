/*
 * Stand-in for the maker's payment SDK (not served by any registry): the repayment service the
 * host app hands in, with only the members this SDK calls.
 */
package com.garbelix.sdk.payment;

import android.app.Activity;
import android.content.Intent;

import com.garbelix.sdk.payment.bean.GPCRepaymentItem;
import com.garbelix.sdk.payment.listener.IGPCRepaymentListener;
import com.garbelix.sdk.payment.listener.IQueryRepaymentProductsListener;

public interface IGPCRepayment {
    void setRepaymentCompatProxy(GPCRepaymentCompatProxy proxy);

    void initialize(Activity activity, IGPCRepaymentListener listener);

    void queryProducts(IQueryRepaymentProductsListener listener);

    void repay(GPCRepaymentItem item);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
