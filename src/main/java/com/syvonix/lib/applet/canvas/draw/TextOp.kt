/*
 * Hands the string to the paint's setFontStyle; nothing is drawn and the canvas is unused.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object TextOp : ((Canvas, CanvasPaint, String) -> Unit) {
    override fun invoke(canvas: Canvas, paint: CanvasPaint, text: String) {
        paint.setFontStyle(text)//用这个值存储了文本style信息
    }
}
