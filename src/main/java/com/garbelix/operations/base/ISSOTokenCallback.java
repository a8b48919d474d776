/*
 * A single-method callback through which the host delivers the web SSO token.
 */
package com.garbelix.operations.base;

/**
 * Receives the SSO token; errorCode is 0 when the token was issued.
 */
public interface ISSOTokenCallback {
    void onResult(int errorCode, String token);
}
