/*
 * Clears a rectangle of the canvas to transparent, with the rectangle read from a JSON array as x,
 * y, width and height.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.ValueAction
import org.json.JSONArray

internal class ClipRectOp(private val array: JSONArray) : ValueAction<RectF>() {
    override fun draw(canvas: Canvas, paint: CanvasPaint, rect: RectF) {
        // The save/restore pair keeps the clip from shrinking the area later drawing can reach.
        canvas.save()
        canvas.clipRect(rect)
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        canvas.restore()
    }

    override fun createValue(): RectF {
        val x = array.optDouble(0).toFloat()
        val y = array.optDouble(1).toFloat()
        val w = array.optDouble(2).toFloat()
        val h = array.optDouble(3).toFloat()
        // Width and height become right and bottom edges, e.g. [10, 20, 30, 40] gives right 40 and
        // bottom 60.
        return RectF(x, y, x + w, y + h)
    }
}
