/*
 * Applies a line-join name to the paint, and silently ignores any value not listed by
 * Canvas2DContext.getLineJoinStyles.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

object LineJoinSetter : (Canvas, CanvasPaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, value: String) {
        if (value in Canvas2DContext.getLineJoinStyles()) {
            // The name is uppercased to match the enum constant; for example, "bevel" becomes
            // Paint.Join.BEVEL.
            val style = Paint.Join.valueOf(value.uppercase())
            paint.setStrokeJoin(style)
        }
    }
}
