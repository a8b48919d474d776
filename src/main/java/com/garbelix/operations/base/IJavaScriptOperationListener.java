/*
 * Interface through which a web page's requests reach native code: progress, product queries and
 * repayment (with the WebView to answer into), native page navigation, closing, title and
 * navigation bar changes.
 */
package com.garbelix.operations.base;

import android.webkit.WebView;

public interface IJavaScriptOperationListener {
    String getModuleName();
    void onProgress(int progress);
    void onQueryProducts(WebView webView);
    void onRepay(String productId, String num, WebView webView);
    void onTurnTo(String nativePage, int nativePageId);
    void onCloseView();
    void onSetTitle(String title);
    void onSetHomePageHidden(boolean hidden);
    void setNavBarCloseButton(boolean visible);
    void onSetNavBarBackGround(String color);
}
