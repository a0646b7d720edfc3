/*
 * Passes the width to the paint's setStrokeWidth without any range check here.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

object LineWidthSetter : (Canvas, CanvasPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, value: Float) {
        paint.setStrokeWidth(value)
    }
}
