package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.modules.canvas.context.draw.CanvasContext.TextParams

/**
 * Draws stroked text; y is passed through the paint's adjustBaseline before drawing at x.
 */
internal object DrawTextAltOp : (Canvas, CanvasPaint, TextParams) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, params: TextParams) {
        canvas.drawText(params.text, params.x, paint.adjustBaseline(params.y), paint.useStroke())
    }
}
