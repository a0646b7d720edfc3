/*
 * A solid colour built once from an [r, g, b, a] array and set as both the fill colour and the
 * stroke colour.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Color
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.ui.util.colorComponentAt
import org.json.JSONArray

class ColorStyle(
    canvasContext: Canvas2DContext,
    type: String,
    colorJA: JSONArray
) : CanvasStyle(canvasContext, type) {

    /**
     * The array is in r, g, b, a order, but Color.argb takes alpha first, so index 3 comes first.
     */
    private val color = Color.argb(
        colorJA.colorComponentAt(3),
        colorJA.colorComponentAt(0),
        colorJA.colorComponentAt(1),
        colorJA.colorComponentAt(2)
    )

    override fun fill(context: Context, paint: CanvasPaint) {
        paint.setFillColor(color)
    }

    override fun stroke(context: Context, paint: CanvasPaint) {
        paint.setStrokeColor(color)
    }

    /**
     * The colour is fixed at construction, so there is nothing to reset.
     */
    override fun reset() {
    }

}
