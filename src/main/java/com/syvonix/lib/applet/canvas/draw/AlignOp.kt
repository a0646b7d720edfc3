package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object AlignOp : ((Canvas, CanvasPaint, String) -> Unit) {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, align: String) {
        // The value sets the text alignment, as TextAlignSetter does.
        TextAlignSetter(canvas, paint, align)
    }

}
