package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The image APIs, called through the service bridge of an applet opened behind the licence check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class ImageApiTest {

    /**
     * Launches applets, gives access to the host application and closes what was opened. JUnit
     * makes a new test class instance for each test, so each test gets its own helper.
     */
    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() {
        support.forgetStoredApplets()
        // With both storage permissions granted up front, any storage check the image APIs make
        // finds them granted, so no permission request is started.
        shadowOf(support.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun closeApplets() = support.closeApplets()

    /**
     * A PNG of the given size in the applet's temporary files (finfile://name).
     */
    private fun AppletTestSupport.LaunchedApplet.tempPng(name: String, width: Int, height: Int): File {
        val file = File(activity.mAppConfig.getMiniAppTempPathWithUserId(activity), name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // PNG is lossless, so the quality argument has no effect; the file holds a solid red image
        // of exactly width by height pixels.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun getImageInfoAndCompressImageReadAndShrinkATempPng() {
        val applet = support.launchApplet("demo-applet")
        applet.tempPng("tmp_photo.png", 200, 100)

        val info = JSONObject(applet.invoke("getImageInfo", """{"src":"finfile://tmp_photo.png"}"""))
        assertEquals("getImageInfo:ok", info.getString("errMsg"))
        assertEquals(200, info.getInt("width"))
        assertEquals(100, info.getInt("height"))
        assertEquals("png", info.getString("type"))
        // The API reports an empty string as the orientation of this PNG.
        assertEquals("", info.getString("orientation"))

        val compressed = JSONObject(applet.invoke("compressImage", """{"src":"finfile://tmp_photo.png","quality":50}"""))
        val path = compressed.getString("tempFilePath")
        assertTrue(path.startsWith("finfile://tmp_"))
        val file = File(applet.activity.mAppConfig.getFinFileAbsolutePath(applet.activity, path))
        // Only the header is decoded, which fills outWidth and outHeight without allocating the
        // bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A PNG is scaled down (to 2 % a side) instead of losing quality
        assertEquals(4, bounds.outWidth)
        assertEquals(2, bounds.outHeight)
    }

    @Test
    fun compressImageOfAJpgWithoutQualityUsesTheDefault() {
        val applet = support.launchApplet("demo-applet")
        val file = File(applet.activity.mAppConfig.getMiniAppTempPathWithUserId(applet.activity), "tmp_photo.jpg")
        val random = java.util.Random(7)
        // Seeded random pixels give a reproducible image whose JPEG size changes with quality.
        // Or-ing with Color.BLACK sets the alpha byte, so every pixel is opaque.
        val pixels = IntArray(64 * 64) { random.nextInt() or Color.BLACK }
        val bitmap = Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }

        // Each call writes a new compressed file and returns its length in bytes, so two calls can
        // be compared.
        fun compressedSize(params: String): Long {
            val path = JSONObject(applet.invoke("compressImage", params)).getString("tempFilePath")
            return File(applet.activity.mAppConfig.getFinFileAbsolutePath(applet.activity, path)).length()
        }
        // Equal sizes for quality 80 and for no quality show that the default quality gives the
        // same output as 80.
        assertEquals(compressedSize("""{"src":"finfile://tmp_photo.jpg","quality":80}"""), compressedSize("""{"src":"finfile://tmp_photo.jpg"}"""))
    }

    @Test
    fun getImageInfoOfARemoteErrorPageFails() {
        val applet = support.launchApplet("demo-applet")

        // The test store's API server is asked for a path it has no image for. The answer must be
        // a failure, not image info.
        val info = JSONObject(applet.invoke("getImageInfo", """{"src":"${support.storeConfig.apiServer}/missing.png"}"""))

        assertEquals("getImageInfo:fail", info.getString("errMsg"))
    }

    @Test
    fun chooseImageFromTheAlbumCopiesThePickedImage() {
        val applet = support.launchApplet("demo-applet")
        val picked = File(support.app.cacheDir, "picked.png")
        applet.tempPng("tmp_source.png", 10, 10).copyTo(picked, overwrite = true)

        // answerLater starts the call and returns a function that yields the answer once the
        // picker's result has been delivered.
        val answer = applet.answerLater(support, "chooseImage", """{"count":1,"sizeType":["original"],"sourceType":["album"]}""")
        val request = shadowOf(applet.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // The picker returns a file: URI to a file in the host cache, outside the applet folder,
        // and the API must copy it into the applet's temp files.
        shadowOf(applet.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val result = JSONObject(answer())
        assertEquals("chooseImage:ok", result.getString("errMsg"))
        val path = result.getJSONArray("tempFilePaths").getString(0)
        // Both forms of the result carry the same finfile URL.
        assertEquals(path, result.getJSONArray("tempFiles").getJSONObject(0).getString("path"))
        val copy = File(applet.activity.mAppConfig.getFinFileAbsolutePath(applet.activity, path))
        assertArrayEquals(picked.readBytes(), copy.readBytes())
    }

    /**
     * While chooseImage waits for its picker, a result under another request code cancels it.
     */
    @Test
    fun aResultOfAnotherRequestCancelsTheOpenChooseImage() {
        val applet = support.launchApplet("demo-applet")
        val answer = applet.answerLater(support, "chooseImage", """{"count":1,"sourceType":["album"]}""")
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(applet.activity).nextStartedActivityForResult.intent.action)

        // 4242 is not the request code the picker was started with.
        shadowOf(applet.activity).callOnActivityResult(4242, Activity.RESULT_OK, Intent())

        assertEquals("""{"errMsg":"chooseImage:cancel"}""", answer())
    }

    @Test
    fun previewImageStartsAtTheCurrentImageAmongThoseThatExist() {
        val applet = support.launchApplet("demo-applet")
        val first = applet.tempPng("tmp_first.png", 4, 4)
        val second = applet.tempPng("tmp_second.png", 4, 4)

        // The first URL names a file that was never written.
        val answer = applet.invoke("previewImage", """{"current":"finfile://tmp_second.png",
            "urls":["finfile://tmp_missing.png","finfile://tmp_first.png","finfile://tmp_second.png"]}""")

        assertEquals("""{"errMsg":"previewImage:ok"}""", answer)
        val viewer = shadowOf(applet.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer is declared, so a device can open it
        assertNotNull(support.app.packageManager.resolveActivity(viewer, 0))
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = viewer.getSerializableExtra("data") as ArrayList<MediaViewerData>
        assertEquals(listOf(first.absolutePath, second.absolutePath), items.map { it.url })
        // The missing file is dropped, so the viewer gets two items, and "tmp_second.png", third
        // in urls, sits at index 1.
        assertEquals(1, viewer.getIntExtra("index", -1))
    }

    @Test
    fun saveImageToPhotosAlbumCopiesIntoTheCameraFolder() {
        val applet = support.launchApplet("demo-applet")
        // Turns on the writePhotosAlbum scope for "demo-applet" before the call, so the save runs
        // with that scope granted.
        AppletScopeManager(applet.activity, "demo-applet").setScopeEnable("scope.writePhotosAlbum", true)
        val image = applet.tempPng("tmp_saved.png", 6, 6)

        assertEquals("""{"errMsg":"saveImageToPhotosAlbum:ok"}""",
            applet.invoke("saveImageToPhotosAlbum", """{"filePath":"finfile://tmp_saved.png"}"""))

        val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        // single() fails the test unless the Camera folder holds exactly one PNG after the save.
        val saved = camera.listFiles()!!.single { it.name.endsWith(".png") }
        assertArrayEquals(image.readBytes(), saved.readBytes())
    }
}
