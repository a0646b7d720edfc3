/*
 * Sets the paint's stroke cap from a cap name that getLineCapStyles lists; any other name changes
 * nothing.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

internal object StrokeCapOp : ((Canvas, CanvasPaint, String) -> Unit) {
    override fun invoke(canvas: Canvas, paint: CanvasPaint, style: String) {
        val lineCaps = Canvas2DContext.getLineCapStyles()
        if (lineCaps.contains(style)) {
            // Uppercasing maps round to Paint.Cap.ROUND.
            paint.setStrokeCap(Paint.Cap.valueOf(style.uppercase()))
        }
    }
}
