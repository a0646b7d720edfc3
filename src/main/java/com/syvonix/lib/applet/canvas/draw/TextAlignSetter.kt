/*
 * Applies a text-align name to the paint, but only when Canvas2DContext.getTextAlignValues lists
 * it.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

object TextAlignSetter : (Canvas, CanvasPaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, value: String) {
        if (value in Canvas2DContext.getTextAlignValues()) {
            // Paint.Align offers only LEFT, CENTER and RIGHT, so "start" and "end" are mapped to
            // "left" and "right"; for example, "end" becomes Align.RIGHT.
            val align = when (value) {
                "start" -> "left"
                "end" -> "right"
                else -> value
            }
            paint.setTextAlign(Paint.Align.valueOf(align.uppercase()))
        }
    }
}
