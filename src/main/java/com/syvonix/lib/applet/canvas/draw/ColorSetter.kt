/*
 * Applies the given Int to the paint as its opacity, via setOpacity.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

object ColorSetter : (Canvas, CanvasPaint, Int) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, value: Int) {
        paint.setOpacity(value)
    }
}
