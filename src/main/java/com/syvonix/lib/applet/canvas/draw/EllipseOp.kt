/*
 * Forwards the two points and the radius of an ArcTo, in x1, y1, x2, y2, radius order, to the
 * path's addRoundedCorner; canvas and paint are not read.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.ArcTo
import com.syvonix.lib.applet.cover.path.Path

internal object EllipseOp : ((Canvas, CanvasPaint, Path, ArcTo) -> Unit) {
    override fun invoke(
        canvas: Canvas,
        paint: CanvasPaint,
        path: Path,
        params: ArcTo
    ) {
        path.addRoundedCorner(
            params.x1,
            params.y1,
            params.x2,
            params.y2,
            params.radius
        )
    }
}
