/*
 * Frees a bitmap's pixel memory, after which it can no longer be drawn.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Bitmap

internal object BitmapRecycler : (Bitmap) -> Unit {

    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }
}
