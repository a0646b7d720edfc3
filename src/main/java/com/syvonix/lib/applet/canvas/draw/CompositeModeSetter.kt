/*
 * Installs a ready PorterDuffXfermode on the paint; the mapping from name to mode happens earlier,
 * in CompositeModeGetter.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.PorterDuffXfermode

object CompositeModeSetter : (Canvas, CanvasPaint, PorterDuffXfermode) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, mode: PorterDuffXfermode) {
        paint.setXfermode(mode)
    }
}
