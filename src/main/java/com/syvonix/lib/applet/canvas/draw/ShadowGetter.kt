/*
 * Builds a ShadowLayer from a JSON array laid out as offset x, offset y and blur radius, followed
 * by an [r, g, b, a] sub-array.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Color
import org.json.JSONArray

internal class ShadowGetter(private val array: JSONArray) : () -> Canvas2DContext.ShadowLayer {

    override fun invoke(): Canvas2DContext.ShadowLayer {
        val offsetX = array.optDouble(0).toFloat()
        val offsetY = array.optDouble(1).toFloat()
        val radius = array.optDouble(2).toFloat()
        val color = array.getJSONArray(3)
        val r = color.optInt(0)
        val g = color.optInt(1)
        val b = color.optInt(2)
        val a = color.optInt(3)
        // Color.argb takes alpha first, so the RGBA order from the JSON is reordered here; for
        // example, [0, 0, 0, 128] gives half-transparent black.
        val shadowColor = Color.argb(a, r, g, b)
        return Canvas2DContext.ShadowLayer(radius, offsetX, offsetY, shadowColor)
    }
}
