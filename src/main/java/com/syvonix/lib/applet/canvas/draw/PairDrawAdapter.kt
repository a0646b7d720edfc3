/*
 * Lets a four-argument draw function accept its parameters packed in a Pair, unpacking first and
 * then second.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal class PairDrawAdapter(private val function: ((Canvas, CanvasPaint, Any, Any) -> Unit)) :
    ((Canvas, CanvasPaint, Pair<Any, Any>) -> Unit) {
    override fun invoke(canvas: Canvas, paint: CanvasPaint, params: Pair<Any, Any>) {
        function.invoke(canvas, paint, params.first, params.second)
    }
}
