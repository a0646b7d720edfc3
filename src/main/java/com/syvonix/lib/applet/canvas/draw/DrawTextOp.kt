/*
 * Draws text at x and a baseline-adjusted y using the paint that useFill returns, unlike
 * DrawTextAltOp.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.Text

internal object DrawTextOp : (Canvas, CanvasPaint, Text) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, params: Text) {
        canvas.drawText(params.text, params.x, paint.adjustBaseline(params.y), paint.useFill())
    }
}
