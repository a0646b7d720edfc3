/*
 * Turns a JSON array of three leading numbers, then start and end angles in radians and an
 * anticlockwise flag, into ArcParams holding a start and a sweep in degrees.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.ArcParams
import org.json.JSONArray

internal class ArcParamsSupplier(private val array: JSONArray) : (() -> ArcParams) {
    override fun invoke(): ArcParams {
        var startAngle = array.optDouble(3)
        var sweepAngle = array.optDouble(4)
        val anticlockwise = array.optBoolean(5)
        startAngle %= 360
        sweepAngle %= 360
        var angleStart = Math.toDegrees(startAngle).toFloat()
        // Example: start 0 and end π/2 give a sweep of 90, or 90 minus 360 = -270 when
        // anticlockwise; an exact multiple of 360 becomes +360 or -360 by the flag.
        var angleSweep = Math.toDegrees(sweepAngle).toFloat() - angleStart
        if (angleSweep != 0f) {
            val remainder = angleSweep % 360
            if (remainder == 0f) {
                angleSweep = (if (anticlockwise) -360f else 360f)
            } else {
                if (anticlockwise) angleSweep = remainder - 360f
            }
        }
        return ArcParams(
            array.optDouble(0).toFloat(),
            array.optDouble(1).toFloat(),
            array.optDouble(2).toFloat(),
            angleStart,
            angleSweep
        )
    }
}
