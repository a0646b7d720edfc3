package com.syvonix.lib.applet.canvas

import android.graphics.Color
import android.view.View
import com.syvonix.lib.applet.canvas.draw.CanvasView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Canvas2DContextTest {

    /** A laid-out 100 × 100 px canvas view (density 1, so canvas units are pixels). */
    private fun canvasView(): CanvasView = CanvasView(RuntimeEnvironment.getApplication()).apply {
        // An EXACTLY spec of 100 fixes both sides at 100 px before layout.
        val spec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        measure(spec, spec)
        layout(0, 0, 100, 100)
    }

    /**
     * An alpha of 255 makes pixels compare equal to the opaque Color constants.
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
        // The left square was filled while blue was set between save and restore.
        assertEquals(Color.BLUE, bitmap.getPixel(20, 20))
        // After restore the fill is red again.
        assertEquals(Color.RED, bitmap.getPixel(70, 20))
        // clearRect erased the top 10 rows over the red square.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(70, 5))
    }

    @Test
    fun fullCircleArcIsFilledAfterAnEmptyLineDash() {
        val view = canvasView()
        // An empty dash list with offset 0 must not stop the fill that follows.
        view.canvasContext.setActions(JSONArray("""[
            {"method": "setLineDash", "data": [[], 0]},
            {"method": "setFillStyle", "data": ${color(0, 255, 0)}},
            {"method": "fillPath", "data": [{"method": "arc", "data": [50, 50, 40, 0, ${2 * Math.PI}, false]}]}
        ]"""), false)

        val bitmap = view.getBitmap()
        // The centre lies inside the circle.
        assertEquals(Color.GREEN, bitmap.getPixel(50, 50))
        // (50, 85) is 35 px below the centre, inside radius 40.
        assertEquals(Color.GREEN, bitmap.getPixel(50, 85))
        // (5, 5) is about 63.6 px from the centre, outside the circle.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5))
    }
}
