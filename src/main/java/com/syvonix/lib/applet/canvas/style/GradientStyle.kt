/*
 * Builds an Android LinearGradient or RadialGradient from a positions array and a stops array. The
 * shader is built on the first fill or stroke, cached, and then reused for both. Each stop is
 * [offset, [r, g, b, a]], and all stops are converted into parallel offset and colour arrays.
 */
package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.ui.util.colorComponentAt
import org.json.JSONArray

class GradientStyle(
    canvasContext: Canvas2DContext,
    type: String,
    private val positions: JSONArray,
    private val stops: JSONArray
) : CanvasStyle(canvasContext, type) {

    /**
     * Assigned once by createShader and read only after that call.
     */
    private lateinit var gradient: Shader

    override fun fill(context: Context, paint: CanvasPaint) {
        createShader(context)
        paint.setFillShader(gradient)
    }

    override fun stroke(context: Context, paint: CanvasPaint) {
        createShader(context)
        paint.setStrokeShader(gradient)
    }

    private fun createShader(context: Context) {
        // Later calls reuse the first shader, so changes to the arrays after that have no effect.
        if (::gradient.isInitialized) return
        when (type) {
            "linear" -> {
                // Both arrays have one slot per stop, so they always match in length. For example,
                // stops [[0, c1], [1, c2]] give offsets [0.0, 1.0] and colours [c1, c2]. Android
                // gradients throw IllegalArgumentException when given fewer than two colours.
                val positionArray = FloatArray(stops.length())
                val colorArray = IntArray(stops.length())
                for (i in 0 until stops.length()) {
                    val item = stops.getJSONArray(i)
                    positionArray[i] = item.getDouble(0).toFloat()
                    val colorJA = item.getJSONArray(1)
                    colorArray[i] = Color.argb(
                        colorJA.colorComponentAt(3),
                        colorJA.colorComponentAt(0),
                        colorJA.colorComponentAt(1),
                        colorJA.colorComponentAt(2)
                    )
                }

                // Positions hold x0, y0, x1, y1 of the gradient line; CLAMP extends the end colors
                // beyond those ends.
                gradient = LinearGradient(
                    positions.getDouble(0).toFloat(),
                    positions.getDouble(1).toFloat(),
                    positions.getDouble(2).toFloat(),
                    positions.getDouble(3).toFloat(),
                    colorArray,
                    positionArray,
                    Shader.TileMode.CLAMP
                )
            }
            "radial" -> {
                val positionArray = FloatArray(stops.length())
                val colorArray = IntArray(stops.length())
                for (i in 0 until stops.length()) {
                    val item = stops.getJSONArray(i)
                    positionArray[i] = item.getDouble(0).toFloat()
                    val colorJA = item.getJSONArray(1)
                    colorArray[i] = Color.argb(
                        colorJA.colorComponentAt(3),
                        colorJA.colorComponentAt(0),
                        colorJA.colorComponentAt(1),
                        colorJA.colorComponentAt(2)
                    )
                }

                positions.length()
                // Only three values are read: the centre x, the centre y, and a third value that
                // is passed as the radius. For example, [50, 50, 30] gives a circle centred at
                // (50, 50) with radius 30.
                val startX = positions.getDouble(0).toFloat()
                val startY = positions.getDouble(1).toFloat()
                val endX = positions.getDouble(2).toFloat()

                gradient = RadialGradient(
                    startX,
                    startY,
                    endX,
                    colorArray,
                    positionArray,
                    Shader.TileMode.CLAMP
                )
            }
            else -> {
                throw IllegalArgumentException("Create GradientStyle(${type}, ${positions}, ${stops}) error, unknown type($type).")
            }
        }
    }

    /**
     * Leaves the cached gradient in place, so a style keeps its first shader for its whole
     * lifetime.
     */
    override fun reset() {
    }

}
