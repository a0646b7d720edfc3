/*
 * Base type for fill and stroke styles. The Factory chooses a subclass from the first string in a
 * JSON array and passes the remaining elements to it. Each subclass applies itself to a
 * CanvasPaint through fill or stroke.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import org.json.JSONArray

abstract class CanvasStyle(
    val canvasContext: Canvas2DContext,
    val type: String
) {

    abstract fun fill(context: Context, paint: CanvasPaint)

    abstract fun stroke(context: Context, paint: CanvasPaint)

    abstract fun reset()

    companion object Factory {

        fun create(canvasContext: Canvas2DContext, style: JSONArray): CanvasStyle {
            // Expected shapes are ["normal", color], ["linear" or "radial", positions, stops] and
            // ["pattern", string, string]. An empty array makes getString(0) throw JSONException.
            return when (val type = style.getString(0)) {
                "normal" -> {
                    ColorStyle(canvasContext, type, style.getJSONArray(1))
                }
                "linear", "radial" -> {
                    // optJSONArray gives null, not an exception, when the element is missing or is
                    // not an array.
                    val positions = style.optJSONArray(1)
                    val stops = style.optJSONArray(2)
                    GradientStyle(canvasContext, type, positions, stops)
                }
                "pattern" -> {
                    PatternStyle(canvasContext, type, style.getString(1), style.getString(2))
                }
                else -> {
                    // Any other type string, including a misspelled one, ends here.
                    throw IllegalArgumentException("Create Style(${type}) error, unknown type($type).")
                }
            }
        }

    }

}
