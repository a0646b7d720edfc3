/*
 * Appends an arc from ArcParams to the path, adding it as two equal halves when endAngle is a
 * whole multiple of 360.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.ArcParams
import com.syvonix.lib.applet.cover.path.Path
import kotlin.math.abs

internal object ArcOp : ((Canvas, CanvasPaint, Path, ArcParams) -> Unit) {
    override fun invoke(
        canvas: Canvas,
        paint: CanvasPaint,
        path: Path,
        arcParams: ArcParams
    ) {
        // An endAngle of 0 also passes this test; example: -360 becomes two -180 arcs, the second
        // starting at startAngle - 180.
        if (abs(arcParams.endAngle) % 360 == 0.0f) {
            //如果顺时针或者逆时针跑满一周，就断成两个半圆
            val drawAngle = arcParams.endAngle / 2.0f
            path.arcTo(arcParams.bounds, arcParams.startAngle, drawAngle, false)
            path.arcTo(arcParams.bounds, arcParams.startAngle + drawAngle, drawAngle, false)
        } else {
            path.arcTo(
                arcParams.bounds,
                arcParams.startAngle,
                arcParams.endAngle,
                false
            )
        }
    }
}
