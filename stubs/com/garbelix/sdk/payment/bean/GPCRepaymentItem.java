/*
 * Stand-in for the maker's payment SDK (not served by any registry): what is to be bought.
 */
package com.garbelix.sdk.payment.bean;

public class GPCRepaymentItem {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
