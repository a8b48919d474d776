/*
 * Runs real uploads end to end against a local UploadServer. setUp starts it, points the SDK at
 * its address, registers the gallery, empties the shared upload manager and opens a panel whose
 * bridge the tests call. A pick goes from the bridge's picker through the manager's background
 * tasks to the server, and the reply reaches the page as scripts evaluated on the main looper,
 * which awaitScripts steps until showResult appears. Some tests swap in replyingServer, which
 * moves serverBaseUrl to itself.
 */
package com.garbelix.operations.service.upload

import android.graphics.BitmapFactory
import android.os.Looper
import android.webkit.CookieManager

import com.garbelix.Gallery
import com.garbelix.TestProxy
import com.garbelix.awaitScripts
import com.garbelix.lastScript
import com.garbelix.lastUrl
import com.garbelix.openPanel
import com.garbelix.operations.base.JavaScriptHandlerImpl
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ
import com.garbelix.operations.utils.serverBaseUrl
import com.garbelix.photoselector.model.PhotoModel
import com.garbelix.pick
import com.garbelix.pngBytes
import com.garbelix.resetSdk
import com.garbelix.server.UploadServer
import com.garbelix.tsh.ui.TSHybridWebViewController
import com.sun.net.httpserver.HttpServer

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private lateinit var server: UploadServer
    private lateinit var proxy: TestProxy
    private lateinit var panel: TSHybridWebViewController
    private lateinit var gpc: JavaScriptHandlerImpl
    private val manager = UploadFileManager.sharedInstance()

    @Before
    fun setUp() {
        server = UploadServer().start()
        // resetSdk points every upload address at the server just started.
        proxy = resetSdk(server.baseUrl)
        Gallery.register()
        manager.clear()
        panel = openPanel().get()
        gpc = shadowOf(panel.webView).getJavascriptInterface("gpc") as JavaScriptHandlerImpl
    }

    @After
    fun tearDown() {
        // Stops whichever UploadServer is current, including one a test restarted.
        server.stop()
    }

    /** The reply's text, which the page gets as a quoted JS string that it parses as JSON. */
    private fun result(scripts: List<String>) = JSONArray("[\"" + scripts.last().substringAfter("showResult(JSON.parse('")
        .substringBefore("'), '").replace("\\'", "'") + "\"]").getString(0)

    /** A server the SDK is pointed at, answering each path with code 1 and the given data. */
    private fun replyingServer(data: (String) -> String): HttpServer {
        // Port 0 lets the system choose a free port, which is read back from other.address.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler runs on the HTTP server's own threads, so data may block, as the parts
        // handler in deletingAVideoStopsItsPartsUpload does.
        other.createContext("/") { exchange ->
            val reply = "{\"code\":1,\"msg\":\"\",\"data\":${data(exchange.requestURI.path)}}".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        other.start()
        // From here the SDK's next addresses point at this server instead of UploadServer, and the
        // caller must stop it.
        serverBaseUrl = "http://127.0.0.1:${other.address.port}"
        return other
    }

    /**
     * Every call reuses gallery id "m", replacing the entry. It opens the media picker for item-2
     * with limit 1 and returns the reply text from the page's last UploadMedia.showResult script.
     */
    private fun pickMedia(mime: String, bytes: ByteArray?, size: Long = bytes?.size?.toLong() ?: 1): String {
        gpc.openMediaPicker(1, "item-2", "{}")
        panel.pick(Gallery.add("m", mime, "m", bytes, size))
        return result(panel.awaitScripts { it.startsWith("javascript:UploadMedia.showResult") })
    }

    @Test
    fun aPickedImageGoesToTheTicketApiRecompressedAndThePageGetsTheReply() {
        // The cookie is set for the page's address and the page-finished call comes before the
        // pick; the upload request then carries that cookie.
        CookieManager.getInstance().setCookie(panel.lastUrl(), "sid=abc")
        shadowOf(panel.webView).webViewClient.onPageFinished(panel.webView, panel.lastUrl())
        gpc.openImagePicker(1, "item-1")
        panel.pick(Gallery.add("1", "image/png", "a.png", pngBytes(40, 20)))
        val scripts = panel.awaitScripts { it.startsWith("javascript:UploadImg.showResult") }
        // The page is told to show loading for item-1 before any result arrives.
        assertTrue(scripts.toString(), scripts.first().startsWith("javascript:UploadImg.showLoading('item-1', '"))

        val request = server.requests.single()
        assertEquals("/api/tsh/upload", request.path)
        assertEquals("sid=abc", request.headers["cookie"])
        assertEquals("1", request.headers["x-gpc-ticket-hybrid"])
        // The form names the item and the file field, img0, under which the file is sent.
        assertEquals(mapOf("item_id" to "item-1", "upload_name" to "img0"), request.fields)
        val sent = request.files["img0"]!!
        // The first byte is 0xFF and the decoded width is 20 where the picked image was 40 wide,
        // so the image is changed before it is sent.
        assertEquals(0xFF.toByte(), sent[0])
        assertEquals(20, BitmapFactory.decodeByteArray(sent, 0, sent.size).width)

        val reply = result(scripts)
        assertTrue(reply, reply.startsWith("{\"code\":1,"))
        // The server's stored name follows "files\/" in the reply and runs to the next quote, and
        // the stored bytes match what was sent.
        assertArrayEquals(sent, server.getStoredFile(reply.substringAfter("files\\/").substringBefore("\"")))
    }

    @Test
    fun aVideoGoesUpByPartsWithItsToken() {
        gpc.setChannelIdentify("ch-1")
        val video = ByteArray(3000) { it.toByte() }
        assertTrue(pickMedia("video/mp4", video).startsWith("{\"code\":1,"))
        // Exactly two requests, in order: the token request, then the parts upload.
        val (tokenRequest, parts) = server.requests
        assertEquals("/api/live-chat/upload-token", tokenRequest.path)
        assertEquals(mapOf("file_type" to "mp4", "channel_identify" to "ch-1"), tokenRequest.fields)
        assertEquals("/api/live-chat/upload-parts", parts.path)
        assertEquals("upload_filename", parts.fields["ctrl_name"])
        // All 3000 bytes arrive as the one file part.
        assertArrayEquals(video, parts.files.values.single())
    }

    @Test
    fun aRefusedOrIncompleteTokenEndsInFailure() {
        val failed = "{\"code\":0,\"msg\":\"\",\"data\":{\"url\":\"\",\"aid\":0,\"item_id\":\"\"}}"
        // Before any channel identify is set, the token step fails and the page gets this code-0
        // reply with empty fields.
        assertEquals(failed, pickMedia("video/mp4", ByteArray(10)))

        // A token reply with no upload_url gives the same failure.
        val other = replyingServer { "{\"token\":\"t\"}" }
        gpc.setChannelIdentify("ch-1")
        assertEquals(failed, pickMedia("video/mp4", ByteArray(10)))
        other.stop(0)
    }

    @Test
    fun deletingAVideoStopsItsPartsUpload() {
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // data reads serverBaseUrl when a request arrives, after replyingServer has set it, so
        // upload_url points back at this server's /parts.
        val other = replyingServer { path ->
            if (path == "/parts") {
                arrived.countDown()
                release.await(10, TimeUnit.SECONDS)
                "{}"
            } else "{\"token\":\"t\",\"upload_url\":\"$serverBaseUrl/parts\"}"
        }
        gpc.setChannelIdentify("ch-1")
        gpc.openMediaPicker(1, "item-2", "{}")
        panel.pick(Gallery.add("v", "video/mp4", "v", ByteArray(10)))
        // Waiting here makes sure the parts upload has reached the server and is held there before
        // the delete.
        assertTrue(arrived.await(10, TimeUnit.SECONDS))
        val task = manager.getAllTaskState().single().taskId
        // The task is deleted while its request is still blocked on the server.
        gpc.deleteImage("item-2", task)
        release.countDown()
        // Gives the released request time to finish, then runs anything it posted to the main
        // looper.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(panel.lastScript(), panel.lastScript().contains("showResult"))
        other.stop(0)
    }

    @Test
    fun filesThatCannotBeSentAndADownServerEndInTheirResult() {
        // One byte over 5 MiB is refused before any request, with code 100301.
        assertTrue(pickMedia("image/png", ByteArray(5 * 1024 * 1024 + 1)).startsWith("{\"code\":100301,\"msg\":\"file_too_large\""))
        // Null gallery bytes make the open fail, which gives code 100302.
        assertTrue(pickMedia("image/png", null).startsWith("{\"code\":100302,\"msg\":\"file_unreadable\""))
        server.stop()
        // With the server down, the upload ends in a code-0 reply.
        assertTrue(pickMedia("image/png", pngBytes(4, 4)).startsWith("{\"code\":0,"))
        // Started again so tearDown has a running server to stop.
        server = UploadServer().start()
    }

    private fun upload(module: String, path: String): UploadFileInfoJ {
        val info = UploadFileInfoJ(PhotoModel(path))
        info.moduleName = module
        info.name = "pic.png"
        info.uploadId = "task-$module"
        info.itemId = "item"
        info.channelIdentify = "ch-9"
        info.type = "avatar"
        // The id is the module name's length, so "LiveChat" gives 8 and "TSH" gives 3.
        info.id = module.length.toLong()
        return info
    }

    @Test
    fun theOtherModulesUploadToTheirOwnAddressWithTheirOwnFields() {
        val file = File.createTempFile("pic", ".png").apply { writeBytes(pngBytes(4, 4)) }
        // Six uploads, each counting down once on finish, failure or file error.
        val done = CountDownLatch(6)
        val finished = ConcurrentHashMap<String, String>()
        val listener = object : UploadStateTaskListener {
            override fun onStart(task: UploadTask, progress: Float) {}
            override fun onProgress(task: UploadTask, progress: Float) {}
            override fun onFinished(task: UploadTask, result: String) {
                finished[task.id()] = result
                done.countDown()
            }
            override fun onFailure(task: UploadTask, e: Exception) {
                finished[task.id()] = "failed"
                done.countDown()
            }
            override fun onFileException(task: UploadTask, code: String) = done.countDown()
        }
        // Three modules, each with channel ch-9, go to their own addresses.
        for (module in listOf("LiveChat", "GAME_COMMUNITY", "RESOURCE_UPLOAD")) {
            manager.uploadFile(RuntimeEnvironment.getApplication(), upload(module, file.path), listener)
        }
        // Without a channel: a LiveChat upload and a FAQ one, under ids none-LiveChat and
        // none-FAQ.
        for (module in listOf("LiveChat", "FAQ")) {
            manager.uploadFile(RuntimeEnvironment.getApplication(), upload(module, file.path).apply { channelIdentify = null; uploadId = "none-$module" }, listener)
        }
        // A FAQ upload with channel ch-1 and uploadId task-FAQ.
        manager.uploadFile(RuntimeEnvironment.getApplication(), upload("FAQ", file.path).apply { channelIdentify = "ch-1" }, listener)
        assertTrue(done.await(20, TimeUnit.SECONDS))
        // The ch-1 FAQ request goes to the LiveChat upload address with the LiveChat file field.
        val faq = server.requests.single { it.fields["channel_identify"] == "ch-1" }
        assertEquals("/api/live-chat/upload", faq.path)
        assertEquals(setOf("upload_filename"), faq.files.keys)
        assertTrue(finished["task-FAQ"]!!, finished["task-FAQ"]!!.startsWith("{\"code\":1,"))
        // Without a channel, a LiveChat file goes up with an empty one and another module's fails.
        assertTrue(finished["none-LiveChat"]!!.startsWith("{\"code\":1,"))
        assertEquals("failed", finished["none-FAQ"])
        // This drops the FAQ request and the empty-channel LiveChat request, leaving one request
        // for each path.
        val byPath = server.requests.filter { it !== faq && it.fields["channel_identify"] != "" }.associateBy { it.path }
        val liveChat = byPath["/api/live-chat/upload"]!!
        assertEquals(mapOf("channel_identify" to "ch-9"), liveChat.fields)
        assertEquals("1", liveChat.headers["x-gpc-live-chat"])
        assertEquals(setOf("upload_filename"), liveChat.files.keys)
        val community = byPath["/api/community/upload"]!!
        // The community form takes the game id and token from TestProxy and ignores the channel.
        assertEquals(mapOf("game_id" to "game-7", "sso_token" to "token-42"), community.fields)
        assertEquals(setOf("upload_filename"), community.files.keys)
        val resource = byPath["/api/resource/upload"]!!
        // The resource form sends info.type as usage and names its file field "file".
        assertEquals(mapOf("usage" to "avatar", "sso_token" to "token-42"), resource.fields)
        assertEquals(setOf("file"), resource.files.keys)
    }

    @Test
    fun theManagerAnswersFromItsLiveTasksAndDeleteImageRemovesOne() {
        // Moves the SDK off the test server's address, so these tasks' requests do not reach
        // UploadServer.
        serverBaseUrl = "http://127.0.0.1:9"
        val listener = gpc.createUploadStateTaskListener(com.garbelix.operations.base.JavascriptCreater.UploadImg())
        // The list overload pairs each file with the listener at the same index.
        manager.uploadFile(panel, arrayListOf(upload("TSH", "/a.png"), upload("LiveChat", "/b.png")), arrayListOf(listener, listener))
        assertEquals(2, manager.getTaskSize())
        assertEquals(listOf("/a.png", "/b.png"), manager.getUploadingFiles())
        assertEquals("/b.png", manager.getUploadingFile("task-LiveChat"))
        // 8 is "LiveChat".length, the id set by upload().
        assertEquals(8L, manager.getUploadingFileId("task-LiveChat"))
        assertEquals(listOf("task-TSH", "task-LiveChat"), manager.getAllTaskState().map { it.taskId })

        // Deleting by task id through the bridge removes that task from the manager; the LiveChat
        // task stays.
        gpc.deleteImage("item", "task-TSH")
        assertEquals(listOf("/b.png"), manager.getUploadingFiles())
        manager.clear()
        assertEquals(0, manager.getTaskSize())
    }
}
