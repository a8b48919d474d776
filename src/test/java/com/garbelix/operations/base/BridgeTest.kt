/*
 * Drives the panel's JavaScript bridge directly, calling its methods as page script would. setUp
 * resets the SDK, empties the shared upload manager, opens a panel as a host app does, and fetches
 * the object registered on the panel's WebView under the name gpc. Each test then checks what the
 * panel shows, starts or evaluates: header views, started intents, evaluated scripts, dialogs and
 * permission requests.
 */
package com.garbelix.operations.base

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView

import com.garbelix.TestProxy
import com.garbelix.lastScript
import com.garbelix.lastUrl
import com.garbelix.openPanel
import com.garbelix.operations.sdk.R
import com.garbelix.operations.service.upload.UploadFileManager
import com.garbelix.operations.service.upload.UploadStateTaskListener
import com.garbelix.operations.service.upload.UploadTask
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ
import com.garbelix.photoselector.model.PhotoModel
import com.garbelix.resetSdk
import com.garbelix.tsh.ui.TSHybridWebViewController

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var proxy: TestProxy
    private lateinit var panel: TSHybridWebViewController
    private lateinit var gpc: JavaScriptHandlerImpl

    @Before
    fun setUp() {
        proxy = resetSdk()
        UploadFileManager.sharedInstance().clear()
        panel = openPanel().get()
        // The page reaches this object as gpc; the cast fails if the panel registered another
        // type.
        gpc = shadowOf(panel.webView).getJavascriptInterface("gpc") as JavaScriptHandlerImpl
    }

    private fun visibility(id: Int) = panel.findViewById<View>(id).visibility

    /**
     * The header's background must be a ColorDrawable, or this cast throws.
     */
    private fun headerColor() = (panel.findViewById<View>(R.id.ops_header).background as ColorDrawable).color

    @Test
    fun pageCallsChangeTheHeader() {
        gpc.setTitle("My tickets")
        assertEquals("My tickets", panel.findViewById<TextView>(R.id.ops_title).text.toString())
        gpc.setNavBarBackGround("#00FF00")
        assertEquals(Color.GREEN, headerColor())
        // A string that does not parse as a colour leaves the header green.
        gpc.setNavBarBackGround("not a colour")
        assertEquals(Color.GREEN, headerColor())

        // true hides the close button and false shows it.
        gpc.setNavBarCloseButton(true)
        assertEquals(View.GONE, visibility(R.id.ops_exit))
        gpc.setNavBarCloseButton(false)
        assertEquals(View.VISIBLE, visibility(R.id.ops_exit))

        gpc.setHomePageHidden("true")
        assertEquals(View.GONE, visibility(R.id.ops_home))
        // After "true", an empty string leaves the home button hidden; only "false" shows it
        // again.
        gpc.setHomePageHidden("")
        assertEquals(View.GONE, visibility(R.id.ops_home))
        gpc.setHomePageHidden("false")
        assertEquals(View.VISIBLE, visibility(R.id.ops_home))
    }

    @Test
    fun turnToOpensOnlyTheTSHPanelAndCloseViewFinishes() {
        // Any name but "TSH" starts nothing.
        gpc.turnTo("Unknown")
        assertNull(shadowOf(panel).nextStartedActivity)
        // "TSH" starts a new TSHybridWebViewController over this one.
        gpc.turnTo("TSH")
        assertEquals(TSHybridWebViewController::class.java.name, shadowOf(panel).nextStartedActivity.component!!.className)
        gpc.closeView()
        assertTrue(panel.isFinishing)
    }

    private fun nextChosen(): Intent {
        // Pops the next started activity, checks that it is a chooser, and returns the intent
        // wrapped inside it.
        val chooser = shadowOf(panel).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun mailShareAndWebStartTheSystemIntents() {
        gpc.sendMail("Help", "cs@example.com", "It broke", null)
        val mail = nextChosen()
        assertEquals("mailto:cs@example.com", mail.dataString)
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT))

        // The image address is joined to the text after a newline, as in ShareUtils.
        gpc.share("Look", "A ticket", "http://img.example/1.png", null)
        val share = nextChosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("A ticket\nhttp://img.example/1.png", share.getStringExtra(Intent.EXTRA_TEXT))

        gpc.openNativeWeb("http://example.com/faq")
        val web = shadowOf(panel).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("http://example.com/faq", web.dataString)
        // Neither a null address nor an empty mail address starts an activity, so the queue stays
        // empty.
        gpc.openNativeWeb(null)
        gpc.sendMail("Help", "", "text", null)
        assertNull(shadowOf(panel).nextStartedActivity)
    }

    @Test
    fun turnCustomServiceLoadsTheTicketsPageWithANewToken() {
        proxy.token = "fresh"
        gpc.turnCustomService()
        // The counter holds every request since resetSdk, including any the panel made while
        // opening, so 2 follows from one turnCustomService call.
        assertEquals(2, proxy.tokenRequests)
        assertTrue(panel.lastUrl(), panel.lastUrl().contains("/cs-ticket/index?game_id=game-7&sso_token=fresh"))
        val headers = shadowOf(panel.webView).lastAdditionalHttpHeaders
        // The ticket page loads with exactly these two extra request headers.
        assertEquals(mapOf("x-gpc-ticket-hybrid" to "1", "x-gpc-evo" to "1;gpc=s2"), headers)

        // With no proxy, no token is asked for, so the counter stays at 2.
        CompatProxyManager.sharedInstance().proxy = null
        gpc.turnCustomService()
        assertEquals(2, proxy.tokenRequests)
    }

    @Test
    fun nativeCallsEvaluateTheirScripts() {
        gpc.scrollToTop()
        // Each native call evaluates one fixed script; the keyboard height is passed as a quoted
        // string.
        assertEquals("javascript:WebView.scrollToTop()", panel.lastScript())
        gpc.goBack()
        assertEquals("javascript:localHistory.goBack()", panel.lastScript())
        gpc.onClose()
        assertEquals("javascript:onClose()", panel.lastScript())
        gpc.clearChatList()
        assertEquals("javascript:chatList.clear()", panel.lastScript())
        gpc.onKeyboardVisible(false, 0)
        assertEquals("javascript:Keyboard.displayHeight('0')", panel.lastScript())
    }

    @Test
    fun permissionDialogsAskOrSendToSettings() {
        // With no rationale flag set, the dialog asks for access to photos.
        gpc.requestPermissionsOrTip()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Operations SDK needs access to your photos", shadowOf(dialog).title.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // AlertDialog delivers button clicks through a handler message, so the looper must run
        // before the request is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(panel).lastRequestedPermission.requestedPermissions.single())

        // Once the system says to show a rationale, the panel's dialog sends the user to the app's
        // settings instead of asking again.
        shadowOf(panel.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        gpc.requestPermissionsOrTip()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Operations SDK has no access to your photos", shadowOf(dialog).title.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(panel).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + panel.packageName, settings.dataString)
    }

    @Test
    fun openImageViewerShowsAnUploadingFile() {
        val file = File.createTempFile("shot", ".png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A real 4x4 PNG on disk, registered as an upload with uploadId task-1.
        val info = UploadFileInfoJ(PhotoModel(file.path))
        info.uploadId = "task-1"
        info.moduleName = "TSH"
        info.itemId = "item"
        UploadFileManager.sharedInstance().uploadFile(panel, info, object : UploadStateTaskListener {
            override fun onStart(task: UploadTask, progress: Float) {}
            override fun onProgress(task: UploadTask, progress: Float) {}
            override fun onFinished(task: UploadTask, result: String) {}
            override fun onFailure(task: UploadTask, e: Exception) {}
            override fun onFileException(task: UploadTask, code: String) {}
        })
        // An upload id the manager does not know shows no viewer dialog.
        gpc.openImageViewer("item", "unknown", "")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The id of a live upload opens the viewer dialog.
        gpc.openImageViewer("item", "task-1", "")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
