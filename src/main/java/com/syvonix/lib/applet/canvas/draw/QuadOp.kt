/*
 * Adds a quadratic Bézier segment to the path from one control point and an end point in
 * QuadraticCurveTo; canvas and paint are not read.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.QuadraticCurveTo
import com.syvonix.lib.applet.cover.path.Path

internal object QuadOp : ((Canvas, CanvasPaint, Path, QuadraticCurveTo) -> Unit) {
    override fun invoke(
        canvas: Canvas,
        paint: CanvasPaint,
        path: Path,
        quadraticParams: QuadraticCurveTo
    ) {
        path.quadTo(
            quadraticParams.cpx,
            quadraticParams.cpy,
            quadraticParams.x,
            quadraticParams.y
        )
    }

}
