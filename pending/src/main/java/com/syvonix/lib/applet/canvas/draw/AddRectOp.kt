package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.modules.canvas.context.draw.CanvasContext.RectParams
import com.syvonix.lib.applet.modules.canvas.context.path.Path

/**
 * Appends the rectangle given by params.bounds to the path; canvas and paint are ignored, so
 * nothing is drawn here.
 */
internal object AddRectOp : (Canvas, CanvasPaint, Path, RectParams) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path, params: RectParams) {
        path.addRect(params.bounds)
    }
}
