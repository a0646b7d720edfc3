package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object AlignOp : ((Canvas, CanvasPaint, String) -> Unit) {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, align: String) {
        // The value is forwarded to setFontWeight as given.
        paint.setFontWeight(align)
    }

}
