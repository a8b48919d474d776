package com.garbelix

import android.app.Activity
import android.content.Intent

import com.garbelix.operations.base.CompatProxyManager
import com.garbelix.operations.base.ICompatProxy
import com.garbelix.operations.base.ISSOTokenCallback
import com.garbelix.operations.utils.serverBaseUrl
import com.garbelix.tsh.TSHybridKotlin
import com.garbelix.tsh.ui.TSHybridWebViewController

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host app's proxy: answers each token request at once with its token. */
class TestProxy(private val game: String = "game-7", var token: String? = "token-42") : ICompatProxy {
    var tokenRequests = 0
    override fun getUserId() = "user-3"
    override fun getGameId() = game
    override fun getSSOTokenForWeb(callback: ISSOTokenCallback) {
        tokenRequests++
        callback.onResult(if (token == null) 1 else 0, token)
    }
}

fun resetSdk(baseUrl: String = "http://127.0.0.1:9"): TestProxy {
    serverBaseUrl = baseUrl
    TSHybridKotlin.sharedInstance().repayment = null
    val proxy = TestProxy()
    CompatProxyManager.sharedInstance().proxy = proxy
    return proxy
}

/** Opens the panel as a host app does, through showPanel, or with the given intent. */
fun openPanel(intent: Intent? = null, params: String? = null, color: String? = null, icon: Int? = null):
        ActivityController<TSHybridWebViewController> {
    val start = intent ?: run {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TSHybridWebViewController.showPanel(host, icon, icon, color, params)
        shadowOf(host).nextStartedActivity
    }
    return Robolectric.buildActivity(TSHybridWebViewController::class.java, start).setup()
}

fun TSHybridWebViewController.lastUrl(): String = shadowOf(webView).lastLoadedUrl

fun TSHybridWebViewController.lastScript(): String = shadowOf(webView).lastEvaluatedJavascript
