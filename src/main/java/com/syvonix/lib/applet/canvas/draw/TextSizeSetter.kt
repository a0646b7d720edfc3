/*
 * Sets the paint's text size unconditionally, unlike FontSizeSetter, which skips non-positive
 * values.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

object TextSizeSetter : (Canvas, CanvasPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, value: Float) {
        paint.setTextSize(value)
    }
}
