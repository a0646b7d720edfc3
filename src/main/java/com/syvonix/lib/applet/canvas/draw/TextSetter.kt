/*
 * Passes the string to the paint's setTextBaseline, so the value it carries is a baseline name.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

object TextSetter : (Canvas, CanvasPaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, value: String) {
        paint.setTextBaseline(value)
    }
}
