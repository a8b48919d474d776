/*
 * The token comes back through the callback rather than as a return value, so it may arrive later
 * and on another thread.
 */
package com.garbelix.operations.base;

/**
 * The host app's side: its user, its game and an SSO token for the web pages.
 */
public interface ICompatProxy {
    String getUserId();

    String getGameId();

    void getSSOTokenForWeb(ISSOTokenCallback callback);
}
