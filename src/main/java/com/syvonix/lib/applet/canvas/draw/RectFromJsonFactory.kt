/*
 * Builds RectParams from the first four numbers of a JSON array. optDouble without a default
 * returns NaN, so a missing or non-numeric entry becomes NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.RectParams
import org.json.JSONArray

internal class RectFromJsonFactory(private val array: JSONArray) : () -> RectParams {

    override fun invoke(): RectParams {
        return array.run {
            RectParams(
                optDouble(0).toFloat(),
                optDouble(1).toFloat(),
                optDouble(2).toFloat(),
                optDouble(3).toFloat()
            )
        }
    }
}
