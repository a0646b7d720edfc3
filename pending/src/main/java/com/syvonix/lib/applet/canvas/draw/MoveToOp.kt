package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.modules.canvas.context.draw.CanvasContext.PointParams
import com.syvonix.lib.applet.modules.canvas.context.path.Path

/**
 * Starts a new contour at the point without drawing anything; canvas and paint are ignored and
 * only the path changes.
 */
internal object MoveToOp : (Canvas, CanvasPaint, Path, PointParams) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path, params: PointParams) {
        path.moveTo(params.x, params.y)
    }
}
