/*
 * Adds a cubic Bézier segment to the path using two control points and an end point from
 * BezierCurveTo; the canvas and paint arguments are not read.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.BezierCurveTo
import com.syvonix.lib.applet.cover.path.Path

internal object CubicOp : ((Canvas, CanvasPaint, Path, BezierCurveTo) -> Unit) {
    override fun invoke(
        canvas: Canvas,
        paint: CanvasPaint,
        path: Path,
        bezierCurveToParams: BezierCurveTo
    ) {
        // Arguments go in control point 1, control point 2, end point order.
        path.cubicTo(
            bezierCurveToParams.cp1x,
            bezierCurveToParams.cp1y,
            bezierCurveToParams.cp2x,
            bezierCurveToParams.cp2y,
            bezierCurveToParams.x,
            bezierCurveToParams.y
        )
    }
}
