/*
 * Closes the current contour of the given path; the canvas and paint are not read.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.cover.path.Path

internal object PathCloseOp : ((Canvas, CanvasPaint, Path) -> Unit) {
    override fun invoke(
        canvas: Canvas,
        paint: CanvasPaint,
        path: Path
    ) {
        path.close()
    }
}
