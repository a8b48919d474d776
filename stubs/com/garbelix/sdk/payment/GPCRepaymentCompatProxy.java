/*
 * Stand-in for the maker's payment SDK (not served by any registry): who is paying.
 */
package com.garbelix.sdk.payment;

public interface GPCRepaymentCompatProxy {
    String getUserId();
}
