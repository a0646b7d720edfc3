/*
 * Stores the given string on the paint as its font family; canvas unused.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object FontOp : ((Canvas, CanvasPaint, String) -> Unit) {
    override fun invoke(canvas: Canvas, paint: CanvasPaint, fontFamily: String) {
        paint.setFontFamily(fontFamily)
    }
}
