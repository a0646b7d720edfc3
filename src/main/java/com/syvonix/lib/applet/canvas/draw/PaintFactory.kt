/*
 * Supplies a new default CanvasPaint on each call.
 */
package com.syvonix.lib.applet.canvas.draw

internal object PaintFactory : () -> CanvasPaint {

    override fun invoke(): CanvasPaint {
        return CanvasPaint()
    }
}
