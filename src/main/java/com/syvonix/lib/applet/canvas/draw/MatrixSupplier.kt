/*
 * Returns a fresh identity Matrix on each call, never a shared one.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Matrix

internal object MatrixSupplier : (() -> Matrix) {
    override fun invoke(): Matrix {
        return Matrix()
    }
}
