/*
 * A DrawStep whose callbacks all do nothing; being open, subclasses override only the ones they
 * need.
 */
package com.syvonix.lib.applet.canvas.action.step

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasPaint

open class EmptyDrawStep(): DrawStep {
    override fun attach(paint: CanvasPaint) {
    }

    override fun detach(paint: CanvasPaint) {
    }

    override fun draw(canvas: Canvas, paint: CanvasPaint) {
    }

    override fun release() {
    }
}
