/*
 * Adapts a lambda into a DrawStep: draw invokes it with the canvas and paint, while attach, detach
 * and release do nothing.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.action.step.DrawStep

class LambdaDrawStep(private val action: (Canvas, CanvasPaint) -> Unit) : DrawStep {

    override fun draw(canvas: Canvas, paint: CanvasPaint) {
        action(canvas, paint)
    }

    override fun release() {
    }

    override fun attach(paint: CanvasPaint) {
    }

    override fun detach(paint: CanvasPaint) {
    }
}
