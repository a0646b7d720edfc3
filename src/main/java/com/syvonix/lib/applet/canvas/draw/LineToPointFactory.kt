/*
 * Builds the end point for a line-to step from a JSON array [x, y], where missing or non-numeric
 * entries become 0.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.To
import org.json.JSONArray

internal class LineToPointFactory(private val array: JSONArray) : () -> To {

    override fun invoke(): To {
        return array.run {
            To(
                optDouble(0, 0.0).toFloat(),
                optDouble(1, 0.0).toFloat()
            )
        }
    }
}
