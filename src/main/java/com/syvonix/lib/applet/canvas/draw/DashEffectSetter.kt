/*
 * Hands a prebuilt DashPathEffect to the paint's setPathEffect; its intervals and phase are
 * computed beforehand.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.DashPathEffect

object DashEffectSetter : (Canvas, CanvasPaint, DashPathEffect) -> Unit {

    override fun invoke(canvas: Canvas, paint: CanvasPaint, effect: DashPathEffect) {
        paint.setPathEffect(effect)
    }
}
