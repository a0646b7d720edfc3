/*
 * Shifts the canvas origin by an x, y offset read from a JSON array. The shift adds to any
 * translation already applied to the canvas.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.PointF
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.ValueAction
import org.json.JSONArray

internal class TranslateOp(private val array: JSONArray) : ValueAction<PointF>() {
    override fun draw(canvas: Canvas, paint: CanvasPaint, point: PointF) {
        canvas.translate(point.x, point.y)
    }

    override fun createValue(): PointF {
        return array.run {
            // A missing entry comes back from optDouble as NaN and is passed straight on to
            // translate.
            val x = optDouble(0).toFloat()
            val y = optDouble(1).toFloat()
            PointF(x, y)
        }
    }
}
