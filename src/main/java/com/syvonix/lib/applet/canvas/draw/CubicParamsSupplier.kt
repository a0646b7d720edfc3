/*
 * Builds a BezierCurveTo from array indices 0 to 5 in order, each read as a double and narrowed to
 * float; a missing or non-numeric entry becomes NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.BezierCurveTo
import org.json.JSONArray

internal class CubicParamsSupplier(private val array: JSONArray) : (() -> BezierCurveTo) {
    override fun invoke(): BezierCurveTo {
        return BezierCurveTo(
            array.optDouble(0).toFloat(),
            array.optDouble(1).toFloat(),
            array.optDouble(2).toFloat(),
            array.optDouble(3).toFloat(),
            array.optDouble(4).toFloat(),
            array.optDouble(5).toFloat()
        )
    }
}
