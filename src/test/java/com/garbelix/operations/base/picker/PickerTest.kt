/*
 * Tests the media pickers from both ends. The bridge's openImagePicker and openMediaPicker build
 * system pick intents. PickerManager turns a pick result into typed PhotoModels. A pick made
 * inside the panel either starts one upload per file or shows a toast and starts none. Files come
 * from the Gallery provider, which reports their mime type, size and name.
 */
package com.garbelix.operations.base.picker

import android.app.Activity
import android.content.ClipData
import android.content.Intent

import com.garbelix.Gallery
import com.garbelix.lastScript
import com.garbelix.openPanel
import com.garbelix.operations.base.JavaScriptHandlerImpl
import com.garbelix.operations.service.upload.UploadFileManager
import com.garbelix.pick
import com.garbelix.pngBytes
import com.garbelix.resetSdk
import com.garbelix.tsh.ui.TSHybridWebViewController

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private lateinit var panel: TSHybridWebViewController
    private lateinit var gpc: JavaScriptHandlerImpl
    /**
     * One 8x8 PNG reused as the bytes of every picked file.
     */
    private val png = pngBytes(8, 8)

    @Before
    fun setUp() {
        resetSdk()
        Gallery.register()
        UploadFileManager.sharedInstance().clear()
        panel = openPanel().get()
        gpc = shadowOf(panel.webView).getJavascriptInterface("gpc") as JavaScriptHandlerImpl
    }

    private fun nextPickIntent(): Intent = shadowOf(panel).nextStartedActivityForResult.intent

    @Test
    fun pickersAskTheSystemForOneOrManyImagesOrMedia() {
        // A limit of 1 asks for a single image with GET_CONTENT and sets no EXTRA_ALLOW_MULTIPLE.
        gpc.openImagePicker(1, "item")
        val single = nextPickIntent()
        assertEquals(Intent.ACTION_GET_CONTENT, single.action)
        assertEquals("image/*", single.type)
        assertFalse(single.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        // Both 3 and 0 allow several files, so 0 is not read as a limit of one.
        for (count in listOf(3, 0)) {
            gpc.openImagePicker(count, "item")
            assertTrue(nextPickIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        }
        // The media picker asks for images and videos together through EXTRA_MIME_TYPES.
        gpc.openMediaPicker(1, "item", "{}")
        assertArrayEquals(arrayOf("image/*", "video/*"), nextPickIntent().getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test
    fun pickedFilesComeBackAsPhotoModels() {
        // A PickerManager built directly over the panel, so results can be handed in without a
        // system picker.
        val manager = PickerManager(true, panel)
        val image = Gallery.add("image:42", "image/png", "cat.png", png)
        val one = manager.onActivityResult(ImageIntentPicker.REQUEST_CODE, Activity.RESULT_OK, Intent().setData(image))!!
        assertEquals("image", one.type)
        val model = one.photoModels.single()
        // The model's name is this fixed name with the .png extension, not the gallery's display
        // name cat.png.
        assertEquals("e58706c74d2bf10964d0196b85e4d485.png", model.name)
        assertEquals(png.size.toLong(), model.size)
        assertEquals(image.toString(), model.uri)
        // The id 42 is the number after the colon in the gallery id "image:42".
        assertEquals(42L, model.id)
        assertEquals("image", model.type)

        // pickupMedia is called before the media result is handed in.
        manager.pickupMedia(3, "item", "{}")
        val video = Gallery.add("video:7", "video/mp4", "clip.mp4", ByteArray(10))
        val clip = Intent().apply { clipData = ClipData.newRawUri("", image).apply { addItem(ClipData.Item(video)) } }
        // A clipData pick of an image and a video gives one model per file, each typed by its own
        // mime.
        val many = manager.onActivityResult(MediaIntentPicker.REQUEST_CODE, Activity.RESULT_OK, clip)!!
        assertEquals("media", many.type)
        assertEquals(listOf("image", "video"), many.photoModels.map { it.type })
        // An unknown request code gives null rather than a result.
        assertNull(manager.onActivityResult(1, Activity.RESULT_OK, clip))
    }

    @Test
    fun aPickInThePanelStartsAnUploadForEachFile() {
        gpc.openImagePicker(3, "item-1")
        panel.pick(Gallery.add("1", "image/png", "a.png", png), Gallery.add("2", "image/jpeg", "b.jpg", png))
        // The page learns the item id and that 2 files arrived under a limit of 3, and both files
        // become upload tasks.
        assertEquals("javascript:UploadImg.checkLimitNum('item-1', 2)", panel.lastScript())
        assertEquals(2, UploadFileManager.sharedInstance().getTaskSize())
    }

    @Test
    fun badPicksShowTheirToastAndUploadNothing() {
        val image = Gallery.add("1", "image/png", "a.png", png)
        // Each bad pick opens its own picker first, since pick consumes one picker start.
        gpc.openImagePicker(1, "item")
        // Two files under a limit of 1 are refused as a whole.
        panel.pick(image, Gallery.add("2", "image/png", "b.png", png))
        assertEquals("You can choose at most 1 files.", ShadowToast.getTextOfLatestToast())
        gpc.openImagePicker(1, "item")
        panel.pick(Gallery.add("3", "video/mp4", "c.mp4", png))
        assertEquals("This file format is not supported.", ShadowToast.getTextOfLatestToast())
        gpc.openImagePicker(1, "item")
        // The size comes from the gallery's SIZE column, so a declared 5 MiB is refused even over
        // small bytes.
        panel.pick(Gallery.add("4", "image/png", "big.png", png, size = 5L * 1024 * 1024))
        assertEquals("The file is too large.", ShadowToast.getTextOfLatestToast())
        gpc.openImagePicker(1, "item")
        panel.pick(image, resultCode = Activity.RESULT_CANCELED)
        // The cancelled pick adds no fourth toast.
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals(0, UploadFileManager.sharedInstance().getTaskSize())
    }
}
