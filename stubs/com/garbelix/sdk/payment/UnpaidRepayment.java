/*
 * Billing stand-in: takes the place of the maker's payment service, which can't be had here. It
 * never takes a payment: every purchase ends in onTransactionPurchaseFailed. Its product list is
 * empty unless a test's own call sets it.
 */
package com.garbelix.sdk.payment;

import android.app.Activity;
import android.content.Intent;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCProduct;
import com.garbelix.sdk.payment.bean.GPCRepaymentItem;
import com.garbelix.sdk.payment.listener.IGPCRepaymentListener;
import com.garbelix.sdk.payment.listener.IQueryRepaymentProductsListener;

import java.util.ArrayList;
import java.util.List;

public class UnpaidRepayment implements IGPCRepayment {
    /** The code of a purchase that was not paid. */
    public static final String NOT_PAID = "120701";

    private GPCRepaymentCompatProxy compatProxy;
    private IGPCRepaymentListener listener;
    private List<GPCProduct> products = new ArrayList<>();

    public GPCRepaymentCompatProxy getCompatProxy() {
        return compatProxy;
    }

    public IGPCRepaymentListener getListener() {
        return listener;
    }

    public void setProducts(List<GPCProduct> products) {
        this.products = products;
    }

    @Override
    public void setRepaymentCompatProxy(GPCRepaymentCompatProxy proxy) {
        this.compatProxy = proxy;
    }

    @Override
    public void initialize(Activity activity, IGPCRepaymentListener listener) {
        this.listener = listener;
    }

    @Override
    public void queryProducts(IQueryRepaymentProductsListener listener) {
        listener.onQueried(GPCException.none(), false, products);
    }

    @Override
    public void repay(GPCRepaymentItem item) {
        if (listener != null) {
            listener.onTransactionPurchaseFailed(new GPCException(NOT_PAID), item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
