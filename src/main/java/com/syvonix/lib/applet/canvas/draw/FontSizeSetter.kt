/*
 * Sets the text size only when the value is positive, so a -1 "no size" result from FontSizeGetter
 * keeps the current size.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

object FontSizeSetter : (Canvas, CanvasPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, value: Float) {
        if (value > 0F) {
            paint.setTextSize(value)
        }
    }
}
