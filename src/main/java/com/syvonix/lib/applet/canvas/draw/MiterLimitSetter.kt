/*
 * Forwards the miter limit to the paint's setStrokeMiter without checking its range here.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

object MiterLimitSetter : (Canvas, CanvasPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, value: Float) {
        paint.setStrokeMiter(value)
    }
}
