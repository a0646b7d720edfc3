/*
 * Erases the canvas, within its current clip, to fully transparent pixels.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff

fun clearCanvas(canvas: Canvas) {
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}
