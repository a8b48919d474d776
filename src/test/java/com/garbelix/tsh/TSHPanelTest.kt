/*
 * Checks which URL, headers and scripts the ticket panel produces. Each test opens a
 * TSHybridWebViewController through openPanel, optionally with an Intent built here, and reads the
 * last loaded URL or evaluated script from Robolectric's WebView shadow. The TestProxy returned by
 * resetSdk counts token requests, so a test can confirm that each load fetched a fresh token.
 */
package com.garbelix.tsh

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button

import com.garbelix.TestProxy
import com.garbelix.lastScript
import com.garbelix.lastUrl
import com.garbelix.openPanel
import com.garbelix.operations.sdk.R
import com.garbelix.operations.utils.EventHub
import com.garbelix.resetSdk
import com.garbelix.tsh.ui.TSHybridWebViewController

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TSHPanelTest {
    private lateinit var proxy: TestProxy
    private val base = "http://127.0.0.1:9"
    /**
     * Every page shares this query. Repayment reads false because these tests install no
     * repayment, and optional parameters are appended after it.
     */
    private val query = "game_id=game-7&sso_token=token-42&is_repayment_able=false"

    @Before
    fun setUp() {
        proxy = resetSdk(base)
    }

    /**
     * Builds an explicit Intent for the controller with each pair as a string extra. Passing no
     * pairs gives the default ticket page.
     */
    private fun intent(vararg extras: Pair<String, String>): Intent {
        val intent = Intent(RuntimeEnvironment.getApplication(), TSHybridWebViewController::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return intent
    }

    @Test
    fun showPanelLoadsTheTicketsPageWithTokenParamsAndHeaders() {
        val panel = openPanel(params = """{"lang":"en"}""").get()
        // One token fetch per page load.
        assertEquals(1, proxy.tokenRequests)
        // The params JSON becomes a trailing &lang=en after the fixed query.
        assertEquals("$base/cs-ticket/index?$query&lang=en", panel.lastUrl())
        val headers = shadowOf(panel.webView).lastAdditionalHttpHeaders
        assertEquals("1", headers["x-gpc-ticket-hybrid"])
        assertEquals("1;gpc=s2", headers["x-gpc-evo"])
        assertEquals(View.VISIBLE, panel.webView!!.visibility)
    }

    @Test
    fun eachShowExtraOpensItsPage() {
        assertEquals("$base/cs-ticket/list?$query",
                openPanel(intent("SHOW_TICKETS_LIST" to "1")).get().lastUrl())
        // The detail id is URL-encoded, so T/9 goes out as T%2F9.
        assertEquals("$base/cs-ticket/detail?$query&ticket_id=T%2F9",
                openPanel(intent("SHOW_TICKET_DETAIL" to "1", "TICKET_DETAIL_ID" to "T/9")).get().lastUrl())
        assertEquals("$base/repayment/index?$query",
                openPanel(intent("SHOW_REPAYMENT" to "1")).get().lastUrl())
        assertEquals("$base/cs-ticket/index?$query", openPanel(intent()).get().lastUrl())
    }

    @Test
    fun aMissingTokenStillLoadsThePage() {
        proxy.token = null
        // A null token gives an empty sso_token value; the page still loads.
        assertEquals("$base/cs-ticket/index?game_id=game-7&sso_token=&is_repayment_able=false",
                openPanel(intent()).get().lastUrl())
    }

    @Test
    fun aNewIntentReloadsTheOpenPanelWithItsType() {
        val controller = openPanel(intent())
        controller.newIntent(intent("SHOW_TICKETS_LIST" to "1"))
        assertEquals("$base/cs-ticket/list?$query", controller.get().lastUrl())
        // The same activity reloads the list page and fetches a second token.
        assertEquals(2, proxy.tokenRequests)
    }

    @Test
    fun closePanelFinishesOnlyTheTSHPanel() {
        val panel = openPanel().get()
        // A close event addressed to LiveChat leaves this panel open; only closePanel finishes it.
        EventHub.postEvent("ACTION_PANEL_CLOSE", "LiveChat")
        assertFalse(panel.isFinishing)
        TSHybridWebViewController.closePanel()
        assertTrue(panel.isFinishing)
    }

    @Test
    fun backGoesBackInsideTicketPagesAndClosesElsewhere() {
        val ticket = openPanel().get()
        ticket.findViewById<Button>(R.id.ops_back).performClick()
        // On a ticket page, back steps through the page's own history and keeps the activity.
        assertEquals("javascript:localHistory.goBack()", ticket.lastScript())
        assertFalse(ticket.isFinishing)

        val repayment = openPanel(intent("SHOW_REPAYMENT" to "1")).get()
        repayment.findViewById<Button>(R.id.ops_back).performClick()
        // On the repayment page, back finishes the activity instead.
        assertTrue(repayment.isFinishing)
    }

    @Test
    fun exitTellsThePageAndFinishesAndHomeReloads() {
        val panel = openPanel(intent("SHOW_TICKETS_LIST" to "1")).get()
        panel.findViewById<Button>(R.id.ops_home).performClick()
        // Home reloads the page of the current type, the list here, with a fresh token.
        assertEquals(2, proxy.tokenRequests)
        assertEquals("$base/cs-ticket/list?$query", panel.lastUrl())
        panel.findViewById<Button>(R.id.ops_exit).performClick()
        // Exit both runs onClose() in the page and finishes the activity.
        assertEquals("javascript:onClose()", panel.lastScript())
        assertTrue(panel.isFinishing)
    }

    @Test
    fun theExtrasStyleTheHeaderAndTheKeyboardHeightReachesThePage() {
        val panel = openPanel(color = "#112233", icon = android.R.drawable.ic_delete).get()
        val header = panel.findViewById<View>(R.id.ops_header)
        // The color extra becomes the header's solid background.
        assertEquals(Color.parseColor("#112233"), (header.background as ColorDrawable).color)
        val back = panel.findViewById<Button>(R.id.ops_back)
        // With an icon extra, the back button's text is cleared and its background comes from that
        // drawable.
        assertEquals("", back.text.toString())
        assertEquals(android.R.drawable.ic_delete, shadowOf(back.background).createdFromResId)

        panel.onKeyboardVisible(true, 320)
        // The height reaches the page as a quoted string argument.
        assertEquals("javascript:Keyboard.displayHeight('320')", panel.lastScript())
    }
}
