/*
 * Rotates the canvas about its current origin by an angle that arrives in radians and is converted
 * to degrees.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.ValueAction
import com.syvonix.lib.applet.ui.util.orDefaultIfNaN
import org.json.JSONArray

internal class RotateOp(private val array: JSONArray) : ValueAction<Float>() {
    override fun draw(canvas: Canvas, paint: CanvasPaint, degree: Float) {
        canvas.rotate(degree)
    }

    /**
     * For example, an input of about 1.5708 (pi/2) becomes a rotation of 90 degrees.
     */
    override fun createValue(): Float {
        // 小程序传入的是弧度，转换一下
        return Math.toDegrees(array.optDouble(0).orDefaultIfNaN(0)).toFloat()
    }
}
