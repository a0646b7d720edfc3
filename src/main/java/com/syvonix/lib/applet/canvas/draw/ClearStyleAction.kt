/*
 * Clears the passed CanvasStyle by delegating entirely to its reset method.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.style.CanvasStyle

object ClearStyleAction : (CanvasStyle) -> Unit {

    override fun invoke(style: CanvasStyle) {
        style.reset()
    }
}
