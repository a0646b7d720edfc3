/*
 * Closes the current subpath of the shared path; the canvas and paint are unused.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.cover.path.Path

internal object ClosePathOp : (Canvas, CanvasPaint, Path) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, path: Path) {
        path.close()
    }
}
