/*
 * Stand-in for the maker's payment SDK (not served by any registry): its error type, with only the
 * members this SDK calls.
 */
package com.garbelix.sdk.error;

/**
 * An error of the payment SDK. A null code means none occurred.
 */
public class GPCException {
    private final String code;

    public GPCException(String code) {
        this.code = code;
    }

    public static GPCException none() {
        return new GPCException(null);
    }

    public String getCode() {
        return code;
    }

    public boolean isOccurred() {
        return code != null;
    }

    public boolean isNone() {
        return code == null;
    }
}
