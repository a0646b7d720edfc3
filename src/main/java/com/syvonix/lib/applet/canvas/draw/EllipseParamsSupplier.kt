/*
 * Builds an ArcTo from array indices 0 to 4 in order, read as doubles and narrowed to float;
 * missing entries become NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.ArcTo
import org.json.JSONArray

internal class EllipseParamsSupplier(private val array: JSONArray) : (() -> ArcTo) {
    override fun invoke(): ArcTo {
        return ArcTo(
            array.optDouble(0).toFloat(),
            array.optDouble(1).toFloat(),
            array.optDouble(2).toFloat(),
            array.optDouble(3).toFloat(),
            array.optDouble(4).toFloat()
        )
    }
}
