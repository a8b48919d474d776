/*
 * Stand-in for the maker's payment SDK (not served by any registry): the products on sale.
 */
package com.garbelix.sdk.payment.listener;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCProduct;

import java.util.List;

public interface IQueryRepaymentProductsListener {
    void onQueried(GPCException ex, boolean hasProcessingOrder, List<GPCProduct> products);
}
