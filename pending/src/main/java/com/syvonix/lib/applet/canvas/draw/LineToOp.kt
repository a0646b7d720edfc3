package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.modules.canvas.context.draw.CanvasContext.PointParams
import com.syvonix.lib.applet.modules.canvas.context.path.Path

/**
 * Adds a straight segment from the path's current point to the given point; canvas and paint are
 * ignored and only the path changes.
 */
internal object LineToOp : (Canvas, CanvasPaint, Path, PointParams) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path, params: PointParams) {
        path.lineTo(params.x, params.y)
    }
}
