/*
 * Applies a ShadowLayer to the paint, reordering its fields into the radius, dx, dy, color
 * argument order that setShadowLayer expects.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object ShadowSetter : (Canvas, CanvasPaint, Canvas2DContext.ShadowLayer) -> Unit {

    override fun invoke(
        canvas: Canvas,
        paint: CanvasPaint,
        params: Canvas2DContext.ShadowLayer
    ) {
        paint.setShadowLayer(params.radius, params.dx, params.dy, params.shadowColor)
    }
}
