/*
 * Builds a QuadraticCurveTo from array indices 0 to 3, passed in order and narrowed to float; a
 * missing or non-numeric entry becomes NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.QuadraticCurveTo
import org.json.JSONArray

internal class QuadParamsSupplier(private val array: JSONArray) : (() -> QuadraticCurveTo) {

    override fun invoke(): QuadraticCurveTo {
        return QuadraticCurveTo(
            array.optDouble(0).toFloat(),
            array.optDouble(1).toFloat(),
            array.optDouble(2).toFloat(),
            array.optDouble(3).toFloat()
        )
    }
}
