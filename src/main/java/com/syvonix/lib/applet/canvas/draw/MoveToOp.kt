/*
 * Starts a new subpath at the given point on the shared path; the canvas and paint are ignored.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.To
import com.syvonix.lib.applet.cover.path.Path

internal object MoveToOp : (Canvas, CanvasPaint, Path, To) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path, params: To) {
        path.moveTo(params.x, params.y)
    }
}
