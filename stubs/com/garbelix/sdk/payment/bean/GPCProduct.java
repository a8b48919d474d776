/*
 * Stand-in for the maker's payment SDK (not served by any registry): a product on sale.
 */
package com.garbelix.sdk.payment.bean;

public class GPCProduct {
    private final String id;
    private final String currencyCode;
    private final long priceAmountMicros;

    public GPCProduct(String id, String currencyCode, long priceAmountMicros) {
        this.id = id;
        this.currencyCode = currencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getId() {
        return id;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
