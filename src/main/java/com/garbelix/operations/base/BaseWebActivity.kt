/*
 * Base for the panels that show a module's web pages. onCreate binds the header views, applies the
 * intent's header extras, wires the WebView and its JavaScript bridge, then calls the subclass's
 * load. Subclasses supply load and getSessionName, while reLoad and homepage default to load. The
 * page drives the header through the IJavaScriptOperationListener callbacks, which post to the UI
 * thread because Android runs JavaScript interface calls off it. Activity and permission results,
 * back presses, close and keyboard changes go on to jsHandler, and an ACTION_PANEL_CLOSE event
 * whose tag equals moduleName finishes the panel.
 */
package com.garbelix.operations.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.garbelix.operations.sdk.R
import com.garbelix.operations.service.BaseService
import com.garbelix.operations.utils.EventHub
import com.garbelix.operations.utils.KeyboardVisibilityListener
import com.garbelix.operations.utils.LogUtils
import com.garbelix.tsh.ui.TSHybridWebViewController

/**
 * A panel showing a module's web pages: a header with back, title, home and exit, a progress bar
 * and the WebView, whose page calls the native side through jsHandler.
 */
abstract class BaseWebActivity : Activity(), IJavaScriptOperationListener, View.OnClickListener,
    KeyboardVisibilityListener {

    companion object {
        const val TAG = "BaseWebActivity"
    }

    /**
     * Null until onCreate finds it; init dereferences it with !! and throws if the layout had
     * none.
     */
    var webView: WebView? = null
    var jsHandler: JavaScriptHandlerImpl? = null
    /**
     * Headers sent along with page loads, for example by TurnCustomServiceCallback's loadUrl.
     */
    val commonHeaders = HashMap<String, String>()
    val currentURL: String?
        get() = webView?.url

    private lateinit var header: View
    private lateinit var titleView: TextView
    private lateinit var backButton: Button
    private lateinit var homeButton: Button
    private lateinit var exitButton: Button
    private lateinit var progressBar: ProgressBar
    private var keyboardHeight = 0

    /**
     * Kept in a field so the very same lambda instance is registered in onCreate and removed in
     * onDestroy. A fresh lambda would not match in unregister, and the finished activity would
     * stay reachable from EventHub.
     */
    private val closeListener: (String, String) -> Unit = { action, tag ->
        if ("ACTION_PANEL_CLOSE" == action && moduleName == tag) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ops_activity_web)
        header = findViewById(R.id.ops_header)
        titleView = findViewById(R.id.ops_title)
        backButton = findViewById(R.id.ops_back)
        homeButton = findViewById(R.id.ops_home)
        exitButton = findViewById(R.id.ops_exit)
        progressBar = findViewById(R.id.ops_progress)
        webView = findViewById(R.id.ops_webview)
        backButton.setOnClickListener(this)
        homeButton.setOnClickListener(this)
        exitButton.setOnClickListener(this)
        val root = window.decorView
        // Runs on every layout pass; checkKeyboard reports only when the computed height changes.
        root.viewTreeObserver.addOnGlobalLayoutListener { checkKeyboard(root) }
        EventHub.register(closeListener)

        // The header extras need the views bound above, and init must run before load so the
        // WebView has its clients and bridge when the first page starts.
        parseIntent(true, intent)
        init()
        load()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new extras; the views and bridge from
        // onCreate are reused and only the page is reloaded.
        setIntent(intent)
        parseIntent(false, intent)
        reLoad()
    }

    override fun onDestroy() {
        EventHub.unregister(closeListener)
        super.onDestroy()
    }

    /**
     * Applies the header's extras: the back and exit icons and the header colour.
     */
    open fun parseIntent(openView: Boolean, intent: Intent?) {
        // 0 means no icon was given, so the button keeps its text label.
        val backIcon = intent?.getIntExtra("BACK_BTN_ICON", 0) ?: 0
        if (backIcon != 0) {
            backButton.text = ""
            backButton.setBackgroundResource(backIcon)
        }
        val exitIcon = intent?.getIntExtra("EXIT_BTN_ICON", 0) ?: 0
        if (exitIcon != 0) {
            exitButton.text = ""
            exitButton.setBackgroundResource(exitIcon)
        }
        intent?.getStringExtra("HEADER_BACKGROUND_COLOR")?.let { onSetNavBarBackGround(it) }
    }

    open fun init() {
        val webView = webView!!
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // A page with no cookie leaves the stored cookie as it was.
                val cookie = CookieManager.getInstance().getCookie(url) ?: return
                // BaseService.getCookie reads this preference back under the same session name.
                getSharedPreferences(BaseService.COOKIES, Context.MODE_PRIVATE).edit()
                        .putString(getSessionName(), cookie).apply()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                onProgress(newProgress)
            }
        }
        // The handler is registered under the name it reports, which is the name the page calls it
        // by.
        val handler = JavaScriptHandlerImpl(this, webView, this, true)
        jsHandler = handler
        webView.addJavascriptInterface(handler, handler.methodName())
    }

    abstract fun load()

    open fun reLoad() {
        load()
    }

    open fun homepage() {
        load()
    }

    open fun canGoBack(): Boolean {
        return webView?.canGoBack() ?: false
    }

    abstract fun getSessionName(): String

    fun showWebView() {
        webView?.visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        jsHandler?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        jsHandler?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * While the WebView has history, back steps through it via jsHandler; the panel closes only
     * from its first page.
     */
    override fun onBackPressed() {
        if (canGoBack()) {
            jsHandler?.goBack()
        } else {
            finish()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ops_back -> onBackPressed()
            R.id.ops_exit -> {
                // The page is told of the close before the activity finishes.
                jsHandler?.onClose()
                finish()
            }
            R.id.ops_home -> homepage()
        }
    }

    override fun onKeyboardVisible(visible: Boolean, height: Int) {
        jsHandler?.onKeyboardVisible(visible, height)
    }

    /** The keyboard is taken as shown when it covers more than a quarter of the window. */
    private fun checkKeyboard(root: View) {
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        // Example: with a 2000 px root and the visible frame ending at 1200, covered is 800, which
        // is above 500, so an 800 px keyboard is reported. A 100 px gap stays under a quarter and
        // counts as 0.
        val covered = root.rootView.height - frame.bottom
        val height = if (covered > root.rootView.height / 4) covered else 0
        // Only changes are reported, so a keyboard that stays open is not reported again on each
        // layout pass.
        if (height != keyboardHeight) {
            keyboardHeight = height
            onKeyboardVisible(height > 0, height)
        }
    }

    override fun onProgress(progress: Int) {
        runOnUiThread {
            progressBar.progress = progress
            // Hidden once the page reports 100 percent, and shown again when a new load reports
            // less.
            progressBar.visibility = if (progress >= 100) View.GONE else View.VISIBLE
        }
    }

    override fun onSetTitle(title: String?) {
        runOnUiThread { titleView.text = title }
    }

    override fun onSetNavBarBackGround(color: String?) {
        runOnUiThread {
            // Color.parseColor throws on null or on an unknown format; the header then keeps its
            // current colour.
            try {
                header.setBackgroundColor(Color.parseColor(color))
            } catch (e: Exception) {
                LogUtils.e(TAG, "bad header colour:$color", e)
            }
        }
    }

    override fun setNavBarCloseButton(isHidden: Boolean) {
        runOnUiThread { exitButton.visibility = if (isHidden) View.GONE else View.VISIBLE }
    }

    override fun onSetHomePageHidden(hidden: Boolean) {
        runOnUiThread { homeButton.visibility = if (hidden) View.GONE else View.VISIBLE }
    }

    override fun onCloseView() {
        finish()
    }

    override fun onTurnTo(nativePage: String?, nativePageId: Int) {
        // Only "TSH" opens a native page, a new panel started over this one with no extras.
        // Anything else is only logged.
        if ("TSH" == nativePage) {
            TSHybridWebViewController.showPanel(this, null, null, null, null)
        } else {
            LogUtils.e(TAG, "no native page:$nativePage")
        }
    }
}
