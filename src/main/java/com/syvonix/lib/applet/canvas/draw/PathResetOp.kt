/*
 * Resets the given path through its reset method; canvas and paint go unused.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.cover.path.Path

internal object PathResetOp : ((Canvas, CanvasPaint, Path) -> Unit) {
    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path) {
        path.reset()
    }
}
