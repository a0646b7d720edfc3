/*
 * Drives the canvas APIs of a launched applet from start to finish. A canvas is inserted through
 * the page bridge and drawn on through the applet's async invoke. Its pixels are then read back
 * through the service bridge's synchronous call, made from a separate thread, and the canvas is
 * exported to a PNG in the applet's temp directory. AppletTestSupport launches applets, runs the
 * main looper forward with idle, idleFor and idleUntil, and closes applets after each test;
 * forgetStoredApplets runs before each test. A second test checks that creating offscreen canvases
 * is answered ok for each id.
 */
package com.syvonix.lib.applet.api.canvas

import android.graphics.BitmapFactory
import android.util.Base64
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Drawing on a page's canvas and reading it back through the service bridge, as the applet's JS
 * does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class CanvasModuleTest {

    /**
     * JUnit builds a new instance of the class for each test, so each test gets its own helper.
     */
    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun drawCanvasThenReadTheImageDataAndSaveToATempFile() {
        val applet = support.launchApplet("demo-applet")
        val page = applet.currentPageView
        support.pageBridge(page).invoke("insertCanvas",
            """{"canvasId":"c1","position":{"left":0,"top":0,"width":100,"height":50}}""", "1")
        // Gives the main looper time to handle the insert before the draw that names c1.
        support.idleFor(100)

        // a dash list of one interval is repeated to make the even list Android needs
        val fillRect = """[{"method":"setFillStyle","data":["normal",[255,0,0,255]]},
            {"method":"fillPath","data":[{"method":"rect","data":[0,0,40,50]}]},
            {"method":"setLineDash","data":[[5],0]},{"method":"strokePath","data":[{"method":"rect","data":[60,10,30,30]}]}]"""
        // The actions fill x 0 to 40 of the 50-high canvas in opaque red, then stroke a dashed
        // rect from x 60 to 90; the gap from 40 to 60 is left untouched.
        assertEquals("""{"errMsg":"drawCanvas:ok"}""", applet.invoke("drawCanvas", """{"canvasId":"c1","actions":$fillRect}"""))
        support.idleFor(100)

        // The framework's synchronous call comes on the JS bridge's thread and waits for the page.
        var sync: String? = null
        // The sync call blocks until the page answers, and the page runs on the main looper, so
        // the call is made off the test thread while idleUntil keeps the looper running until the
        // thread ends.
        val jsThread = Thread {
            sync = support.serviceBridge(applet.serviceWebView).invoke("drawCanvasSync",
                """{"canvasId":"c1","method":"getImageData","data":{"x":30,"y":0,"width":20,"height":1}}""")
        }.apply { start() }
        support.idleUntil { !jsThread.isAlive }
        // The region is 20 pixels wide and 1 high, starting at x 30, and it comes back as base64
        // RGBA with 4 bytes per pixel.
        val image = JSONObject(sync!!).getJSONObject("data")
        assertEquals(20, image.getInt("width"))
        val pixels = Base64.decode(image.getString("data"), Base64.NO_WRAP)
        // The first pixel is at x 30, inside the filled rect, so it reads 255,0,0,255; bytes are
        // masked with 0xFF because Kotlin bytes are signed.
        assertEquals(listOf(255, 0, 0, 255), (0 until 4).map { pixels[it].toInt() and 0xFF })
        // Byte 19*4+3 is the alpha of x 49, which lies between the fill and the stroke, so it is
        // 0.
        assertEquals(0, pixels[19 * 4 + 3].toInt())

        val saved = JSONObject(applet.invoke("invokeCanvasApi",
            """{"method":"canvasToTempFilePath","canvasId":"c1","fileType":"png"}"""))
        val file = File(saved.getString("tempFilePath"))
        // The export is written under the per-user temp path of the applet's config.
        assertEquals(File(applet.activity.mAppConfig.getMiniAppTempPathWithUserId(applet.activity)), file.parentFile)
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        // The bitmap keeps the canvas width of 100 that was given in insertCanvas.
        assertEquals(100, bitmap.width)
        // Point (10,10) lies inside the filled rect, so it reads as opaque red in ARGB.
        assertEquals(0xFFFF0000.toInt(), bitmap.getPixel(10, 10))
    }

    @Test
    fun eachOffscreenCanvasCreateIsAnswered() {
        val applet = support.launchApplet("demo-applet")

        // Two ids are created in a row, so the test also checks that a second create is answered
        // and not only the first.
        for (canvasId in listOf("o1", "o2")) {
            assertEquals("""{"errMsg":"invokeCanvasApi:ok"}""", applet.invoke("invokeCanvasApi",
                """{"method":"createOffscreenCanvas","canvasId":"$canvasId","width":10,"height":10}"""))
        }
    }
}
