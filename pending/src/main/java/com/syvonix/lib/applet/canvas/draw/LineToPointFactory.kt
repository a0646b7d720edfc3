package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.modules.canvas.context.draw.CanvasContext.PointParams
import org.json.JSONArray

/**
 * Reads x and y from indexes 0 and 1; a missing or non-numeric entry becomes 0, so [7] gives (7,
 * 0).
 */
internal class LineToPointFactory(private val array: JSONArray) : () -> PointParams {

    override fun invoke(): PointParams {
        return array.run {
            PointParams(
                optDouble(0, 0.0).toFloat(),
                optDouble(1, 0.0).toFloat()
            )
        }
    }
}
