package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.ArcToParams
import com.syvonix.lib.applet.bridge.canvas.core.path.Path

internal object EllipseOp : ((Canvas, CanvasPaint, Path, ArcToParams) -> Unit) {
    override fun invoke(
        canvas: Canvas,
        paint: CanvasPaint,
        path: Path,
        params: ArcToParams
    ) {
        // Adds a tangent arc between the two given lines, using the radius.
        path.arcTo(
            params.x1,
            params.y1,
            params.x2,
            params.y2,
            params.radius
        )
    }
}
