/*
 * Checks CanvasView's 2D context by feeding it JSON action lists through setActions and reading
 * pixels back from getBitmap. Each test builds a fresh 100 × 100 view with canvasView, so at the
 * default density the coordinates in the actions are bitmap pixels. The tests cover saving and
 * restoring state, clearing, arcs after a dash change, how translate combines with a later scale
 * or matrix, skew in setTransform, and saveToFile cropping at a higher density.
 */
package com.syvonix.lib.applet.canvas

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.canvas.draw.CanvasView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Canvas2DContextTest {

    /** A laid-out 100 × 100 px canvas view (density 1, so canvas units are pixels). */
    private fun canvasView(): CanvasView = CanvasView(RuntimeEnvironment.getApplication()).apply {
        // EXACTLY forces both dimensions to 100, so the bitmap size does not depend on what is
        // drawn.
        val spec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        measure(spec, spec)
        layout(0, 0, 100, 100)
    }

    /**
     * A fill style in the form the actions take: a type tag and an RGBA array with full alpha.
     */
    private fun color(r: Int, g: Int, b: Int) = "[\"normal\", [$r, $g, $b, 255]]"

    @Test
    fun restoreBringsBackTheSavedFillAndClearRectErases() {
        val view = canvasView()
        view.canvasContext.setActions(JSONArray("""[
            {"method": "setFillStyle", "data": ${color(255, 0, 0)}},
            {"method": "save", "data": []},
            {"method": "setFillStyle", "data": ${color(0, 0, 255)}},
            {"method": "fillPath", "data": [{"method": "rect", "data": [0, 0, 50, 50]}]},
            {"method": "restore", "data": []},
            {"method": "fillPath", "data": [{"method": "rect", "data": [50, 0, 50, 50]}]},
            {"method": "clearRect", "data": [0, 0, 100, 10]}
        ]"""), false)

        val bitmap = view.getBitmap()
        // (20, 20) lies in the blue rect drawn before restore, (70, 20) in the red one drawn after
        // it, and (70, 5) in the cleared top 10 rows.
        assertEquals(Color.BLUE, bitmap.getPixel(20, 20))
        assertEquals(Color.RED, bitmap.getPixel(70, 20))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(70, 5))
    }

    @Test
    fun fullCircleArcIsFilledAfterAnEmptyLineDash() {
        val view = canvasView()
        view.canvasContext.setActions(JSONArray("""[
            {"method": "setLineDash", "data": [[], 0]},
            {"method": "setFillStyle", "data": ${color(0, 255, 0)}},
            {"method": "fillPath", "data": [{"method": "arc", "data": [50, 50, 40, 0, ${2 * Math.PI}, false]}]}
        ]"""), false)

        val bitmap = view.getBitmap()
        // (50, 85) is 35 px below the centre, inside the radius of 40, while (5, 5) lies outside
        // the circle.
        assertEquals(Color.GREEN, bitmap.getPixel(50, 50))
        assertEquals(Color.GREEN, bitmap.getPixel(50, 85))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5))
    }

    @Test
    fun scaleAndTransformAfterATranslateLeaveTheTranslationUnscaled() {
        // Both forms scale by 2 and must give the same picture.
        for ((method, data) in listOf("scale" to "[2, 2]", "transform" to "[2, 0, 0, 2, 0, 0]")) {
            val view = canvasView()
            view.canvasContext.setActions(JSONArray("""[
                {"method": "setFillStyle", "data": ${color(255, 0, 0)}},
                {"method": "translate", "data": [10, 10]},
                {"method": "$method", "data": $data},
                {"method": "fillPath", "data": [{"method": "rect", "data": [0, 0, 10, 10]}]}
            ]"""), false)

            // the rect covers 10..30 on each axis
            val bitmap = view.getBitmap()
            // If the translation were scaled too, the rect would cover 20..40 and both checks
            // would flip.
            assertEquals(method, Color.RED, bitmap.getPixel(12, 12))
            assertEquals(method, Color.TRANSPARENT, bitmap.getPixel(35, 35))
        }
    }

    @Test
    fun setTransformSkewIsNotScaledByTheOtherAxis() {
        val view = canvasView()
        view.canvasContext.setActions(JSONArray("""[
            {"method": "setFillStyle", "data": ${color(255, 0, 0)}},
            {"method": "setTransform", "data": [1, 0, 0.5, 2, 0, 0]},
            {"method": "fillPath", "data": [{"method": "rect", "data": [0, 0, 10, 20]}]}
        ]"""), false)

        // (x, y) is drawn at (x + y / 2, 2y): the bottom row spans 10..20
        val bitmap = view.getBitmap()
        // At y' = 38 the source row is y = 19, so x' runs from 9.5 to 19.5; 12 falls inside and 25
        // falls past it.
        assertEquals(Color.RED, bitmap.getPixel(12, 38))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(25, 38))
    }

    /** At density 2 a canvas unit is 2 px; the new actions are saved before the view has drawn. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun saveToFileBeforeTheFirstDrawCropsInCanvasUnits() {
        val view = canvasView()
        view.canvasContext.setActions(JSONArray("""[
            {"method": "setFillStyle", "data": ${color(0, 0, 255)}},
            {"method": "fillPath", "data": [{"method": "rect", "data": [0, 0, 25, 25]}]}
        ]"""), false)

        var saved: File? = null
        val tempDir = RuntimeEnvironment.getApplication().cacheDir
        // Crops 25 × 25 canvas units from the origin as PNG; the error callback rethrows, so a
        // failure ends the test.
        view.canvasContext.saveToFile(tempDir, 0f, 0f, 25f, 25f, -1, -1, "png", 1f, { saved = it }, { throw it })
        // The save completes asynchronously, so the loop sleeps and drains the main looper until
        // saved is set or ten seconds pass.
        val end = System.currentTimeMillis() + 10_000
        while (saved == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val bitmap = BitmapFactory.decodeFile(saved!!.absolutePath)
        // 25 units at density 2 give 50 px, and (45, 45) lies inside the 50 px blue square.
        assertEquals(50, bitmap.width)
        assertEquals(Color.BLUE, bitmap.getPixel(45, 45))
    }
}
