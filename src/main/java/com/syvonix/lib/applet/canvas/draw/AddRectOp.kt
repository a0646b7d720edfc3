/*
 * Appends a rectangle to the shared path without drawing anything; the canvas and paint arguments
 * are accepted but ignored.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.RectParams
import com.syvonix.lib.applet.cover.path.Path

internal object AddRectOp : (Canvas, CanvasPaint, Path, RectParams) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path, params: RectParams) {
        path.addRectCycling(params.bounds)
    }
}
