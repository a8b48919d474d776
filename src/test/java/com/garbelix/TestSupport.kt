/*
 * Robolectric helpers the SDK tests share. resetSdk points the SDK at a base address and installs
 * a fresh TestProxy. openPanel starts the panel as a host would, Gallery serves picked files by
 * content uri, and pick hands a pick back to the panel. awaitScripts steps the main looper until
 * the page is sent a wanted script. The state these helpers touch (serverBaseUrl, the proxy, the
 * repayment setting, Gallery.entries) lives in top-level or companion fields, so each setUp resets
 * it before opening a panel.
 */
package com.garbelix

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import com.garbelix.operations.base.CompatProxyManager
import com.garbelix.operations.base.ICompatProxy
import com.garbelix.operations.base.ISSOTokenCallback
import com.garbelix.operations.utils.serverBaseUrl
import com.garbelix.tsh.TSHybridKotlin
import com.garbelix.tsh.ui.TSHybridWebViewController

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException

/** The host app's proxy: answers each token request at once with its token. */
class TestProxy(private val game: String = "game-7", var token: String? = "token-42") : ICompatProxy {
    /**
     * Counts every getSSOTokenForWeb call, so a test can tell whether a flow asked for a token.
     */
    var tokenRequests = 0
    override fun getUserId() = "user-3"
    override fun getGameId() = game
    /**
     * Calls back before returning, on the caller's thread: error code 1 with a null token when
     * token is null, otherwise 0 with the token.
     */
    override fun getSSOTokenForWeb(callback: ISSOTokenCallback) {
        tokenRequests++
        callback.onResult(if (token == null) 1 else 0, token)
    }
}

/**
 * Resets the base address, drops the repayment SDK and installs a new proxy. It returns that proxy
 * so a test can change its token or read its counter.
 */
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
    // Without an intent, a plain host Activity calls showPanel, passing icon for both icon
    // arguments, and the intent it started is taken from its shadow. The panel therefore gets the
    // extras a real host would send.
    val start = intent ?: run {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TSHybridWebViewController.showPanel(host, icon, icon, color, params)
        shadowOf(host).nextStartedActivity
    }
    // setup() takes the activity through create, start and resume before returning.
    return Robolectric.buildActivity(TSHybridWebViewController::class.java, start).setup()
}

/**
 * Robolectric's WebView shadow records the last URL given to loadUrl, and lastScript likewise
 * returns the last evaluated script.
 */
fun TSHybridWebViewController.lastUrl(): String = shadowOf(webView).lastLoadedUrl

fun TSHybridWebViewController.lastScript(): String = shadowOf(webView).lastEvaluatedJavascript

/** The gallery the system picker would read: files served by content uri, null bytes for an unreadable one. */
class Gallery : ContentProvider() {
    class Entry(val mime: String, val name: String, val size: Long, val bytes: ByteArray?)

    companion object {
        /**
         * Keyed by the uri's string and shared by every Gallery instance and test, which is why
         * register clears it.
         */
        val entries = HashMap<String, Entry>()

        /**
         * The size defaults to the byte count, or 1 when bytes is null. It can also be set apart
         * from the bytes, as with a 5 MiB size over an 8x8 PNG.
         */
        fun add(id: String, mime: String, name: String, bytes: ByteArray?, size: Long = bytes?.size?.toLong() ?: 1): Uri {
            val uri = Uri.parse("content://test.gallery/media/$id")
            entries[uri.toString()] = Entry(mime, name, size, bytes)
            return uri
        }

        fun register() {
            entries.clear()
            Robolectric.setupContentProvider(Gallery::class.java, "test.gallery")
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = entries[uri.toString()]?.mime
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        // An unknown uri throws here. The one row holds the SIZE and DISPLAY_NAME columns that a
        // picker reads.
        val entry = entries[uri.toString()]!!
        return MatrixCursor(arrayOf(OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf<Any>(entry.size, entry.name)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A null bytes entry throws FileNotFoundException, as an unreadable file would. Otherwise
        // the bytes are written to a new temp file that is opened read-only.
        val bytes = entries[uri.toString()]?.bytes ?: throw FileNotFoundException(uri.toString())
        val file = File.createTempFile("gallery", null)
        file.writeBytes(bytes)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

fun pngBytes(width: Int, height: Int): ByteArray {
    val out = ByteArrayOutputStream()
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
}

/** The pick a user makes in the system picker the panel opened last. */
fun TSHybridWebViewController.pick(vararg uris: Uri, resultCode: Int = Activity.RESULT_OK) {
    val data = Intent()
    // One uri goes in data. Two or more go in clipData, the first seeding it through newRawUri and
    // the rest added after it. With no uri the result carries no data.
    if (uris.size == 1) {
        data.data = uris[0]
    } else if (uris.isNotEmpty()) {
        data.clipData = ClipData.newRawUri("picked", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }
    // nextStartedActivityForResult takes the oldest unconsumed for-result start, so each pick
    // needs its own picker opened before it.
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, resultCode, data)
}

/** Runs the main looper task by task, keeping each script the page is sent, until one matches. */
fun TSHybridWebViewController.awaitScripts(until: (String) -> Boolean): List<String> {
    val looper = shadowOf(Looper.getMainLooper())
    val seen = ArrayList<String>()
    // Starting from the script already on record keeps an earlier script from counting as new.
    var last = shadowOf(webView).lastEvaluatedJavascript
    // Gives up after 20 seconds of wall-clock time.
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
        // Upload threads post their results to the main looper, so an idle looper waits 5 ms and
        // looks again rather than stopping.
        if (looper.isIdle) {
            Thread.sleep(5)
            continue
        }
        looper.runOneTask()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The check is by identity, so the same text sent again as a new string still counts.
        if (script != null && script !== last) {
            seen.add(script)
            last = script
            if (until(script)) return seen
        }
    }
    throw AssertionError("no such script; the page got $seen")
}
