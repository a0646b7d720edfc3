package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/**
 * The video and media APIs, called through the service bridge of an applet opened behind the
 * licence check; pickers are answered with result intents.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class VideoApiTest {

    private val support = AppletTestSupport()

    private lateinit var applet: AppletTestSupport.LaunchedApplet

    @Before
    fun launchApplet() {
        support.forgetStoredApplets()
        // Granted before launch so the album picker and the save to Downloads are not blocked.
        shadowOf(support.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        applet = support.launchApplet("demo-applet")
        // Without this scope, saveVideoToPhotosAlbum would have to ask for authorization.
        AppletScopeManager(applet.activity, "demo-applet").setScopeEnable("scope.writePhotosAlbum", true)
    }

    @After
    fun closeApplets() = support.closeApplets()

    /**
     * Computed from the activity on every read, so it always points at the current applet's temp
     * folder.
     */
    private val tempDir: String
        get() = applet.activity.mAppConfig.getMiniAppTempPathWithUserId(applet.activity)

    /**
     * Answers the most recent activity the applet started for a result with RESULT_OK and the
     * given data.
     */
    private fun pick(data: Intent) {
        val request = shadowOf(applet.activity).nextStartedActivityForResult
        shadowOf(applet.activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun chooseVideoFromTheAlbumCopiesTheVideoAndSavesItsCover() {
        // the copy is named by the md5 of "chooseVideo_" and the source's path
        val video = File("/tmp/applet-test-clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The expected copy in the temp folder.
        val copy = File(tempDir, "tmp_314b1a8847d9e288b8134779e54419a2.mp4")
        // The frame and duration are registered for the copy's path, not for the source's, because
        // the API reads the copy.
        ShadowMediaMetadataRetriever.addFrame(copy.absolutePath, -1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(copy.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")

        // Sent before the picker is answered; answer() waits for the reply.
        val answer = applet.answerLater(support, "chooseVideo", """{"sourceType":["album"]}""")
        pick(Intent().setData(Uri.fromFile(video)))

        val result = JSONObject(answer())
        assertEquals("chooseVideo:ok", result.getString("errMsg"))
        assertEquals("finfile://${copy.name}", result.getString("tempFilePath"))
        // The copy has exactly the 2048 bytes of the source.
        assertArrayEquals(video.readBytes(), copy.readBytes())
        // Duration, width and height come from the shadow metadata registered above: 3000 ms and a
        // 320x240 frame.
        assertEquals(3000, result.getInt("duration"))
        assertEquals(320, result.getInt("width"))
        assertEquals(240, result.getInt("height"))
        // The cover's finfile path must resolve to a file that exists.
        val cover = File(applet.activity.mAppConfig.getFinFileAbsolutePath(applet.activity, result.getString("coverImagePath")))
        assertTrue(cover.isFile)
    }

    @Test
    fun aCancelledPickerIsAnsweredOnceByTheApiThatOpenedIt() {
        val answer = applet.answerLater(support, "chooseVideo", """{"sourceType":["album"]}""")
        val request = shadowOf(applet.activity).nextStartedActivityForResult
        shadowOf(applet.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)

        assertEquals("""{"errMsg":"chooseVideo:cancel"}""", answer())
        // Across all service scripts there is exactly one cancel callback, so the cancelled picker
        // is not answered twice.
        assertEquals(1, applet.serviceScripts.count { it.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(") && it.contains(":cancel") })
    }

    @Test
    fun aDeniedPermissionAnswersFail() {
        shadowOf(support.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val answer = applet.answerLater(support, "chooseVideo", """{"sourceType":["album"]}""")
        // Takes the request code of the permission request that chooseVideo made, and answers it
        // as denied.
        val request = shadowOf(applet.activity).lastRequestedPermission
        applet.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals("""{"errMsg":"chooseVideo:fail unauthorized"}""", answer())
    }

    @Test
    fun chooseMediaFromTheAlbumAnswersTheImage() {
        val image = File(support.app.cacheDir, "picked.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Asks for a single image picked from the album.
        val answer = applet.answerLater(support, "chooseMedia", """{"count":1,"mediaType":["image"],"sourceType":["album"]}""")
        pick(Intent().setData(Uri.fromFile(image)))

        val result = JSONObject(answer())
        assertEquals("chooseMedia:ok", result.getString("errMsg"))
        assertEquals("image", result.getString("type"))
        val file = result.getJSONArray("tempFiles").getJSONObject(0)
        assertEquals("image", file.getString("fileType"))
        val copy = File(applet.activity.mAppConfig.getFinFileAbsolutePath(applet.activity, file.getString("tempFilePath")))
        // The reported size is the length of the copy in the temp folder.
        assertEquals(copy.length(), file.getLong("size"))
    }

    @Test
    fun previewVideoOpensTheViewerOnTheVideo() {
        val video = File(tempDir, "tmp_movie.mp4").apply { writeBytes(ByteArray(16)) }

        assertEquals("""{"errMsg":"previewVideo:ok"}""", applet.invoke("previewVideo", """{"url":"finfile://tmp_movie.mp4"}"""))

        val viewer = shadowOf(applet.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer intent carries its items as a serializable ArrayList under "data".
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val item = (viewer.getSerializableExtra("data") as ArrayList<MediaViewerData>).single()
        assertEquals(MediaViewerData.TYPE_VIDEO, item.type)
        assertEquals(video.absolutePath, item.url)
    }

    @Test
    fun saveVideoToPhotosAlbumCopiesTheVideo() {
        // Filled with the byte 7 so the content comparison checks real data.
        val video = File(tempDir, "tmp_saved.mp4").apply { writeBytes(ByteArray(64) { 7 }) }

        assertEquals("""{"errMsg":"saveVideoToPhotosAlbum:ok"}""",
            applet.invoke("saveVideoToPhotosAlbum", """{"filePath":"finfile://tmp_saved.mp4"}"""))

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Exactly one .mp4 file is expected in Downloads, with the same bytes as the source.
        assertArrayEquals(video.readBytes(), downloads.listFiles()!!.single { it.name.endsWith(".mp4") }.readBytes())
    }
}
