/*
 * Runs the SDK's panel end to end in a Robolectric test. It starts a local upload server, points
 * serverBaseUrl at it, and installs a host proxy and UnpaidRepayment. It then opens the TSH panel
 * from a plain host activity. Robolectric does not launch the activities an app starts, so the
 * test takes the Intent that showPanel started from the host's shadow and builds the panel from
 * it. The shadow WebView then reports the URL and headers it was last loaded with.
 */
package com.garbelix.example

import android.app.Activity

import com.garbelix.operations.base.CompatProxyManager
import com.garbelix.operations.base.ICompatProxy
import com.garbelix.operations.base.ISSOTokenCallback
import com.garbelix.operations.utils.serverBaseUrl
import com.garbelix.sdk.payment.UnpaidRepayment
import com.garbelix.server.UploadServer
import com.garbelix.tsh.TSHybridKotlin
import com.garbelix.tsh.ui.TSHybridWebViewController

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.UUID

/**
 * A host app's part, run under Robolectric: it points the SDK at the local upload server, hands in
 * its proxy (the game's sign-in is stood in for by a token made here) and the billing stand-in,
 * opens the TSH panel and prints what its WebView was sent. Run: mvn -q test -Dtest=TshExample
 */
@RunWith(RobolectricTestRunner::class)
class TshExample {

    @Test
    fun openThePanel() {
        val server = UploadServer().start()
        // Set before the panel opens, so the SDK's requests go to the server just started.
        serverBaseUrl = server.baseUrl
        CompatProxyManager.sharedInstance().proxy = object : ICompatProxy {
            override fun getUserId() = "example-user"
            override fun getGameId() = "1001"
            // The token is reported at once with errorCode 0, the issued case, and is different on
            // each call.
            override fun getSSOTokenForWeb(callback: ISSOTokenCallback) = callback.onResult(0, "sso-" + UUID.randomUUID())
        }
        TSHybridKotlin.sharedInstance().repayment = UnpaidRepayment()

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TSHybridWebViewController.showPanel(host, null, null, "#3F51B5", """{"lang":"en"}""")
        // nextStartedActivity is the Intent showPanel started from the host; building the activity
        // from it gives the panel the same extras a real launch would.
        val panel = Robolectric.buildActivity(TSHybridWebViewController::class.java,
                shadowOf(host).nextStartedActivity).setup().get()

        val webView = shadowOf(panel.webView)
        println("page:    " + webView.lastLoadedUrl)
        println("headers: " + webView.lastAdditionalHttpHeaders)
        server.stop()
    }
}
