/*
 * Extends the shared path with a straight line to the given point; the canvas and paint are
 * ignored.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.To
import com.syvonix.lib.applet.cover.path.Path

internal object LineToOp : (Canvas, CanvasPaint, Path, To) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path, params: To) {
        path.lineTo(params.x, params.y)
    }
}
