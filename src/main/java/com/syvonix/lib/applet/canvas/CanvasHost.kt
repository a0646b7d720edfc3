package com.syvonix.lib.applet.canvas

import android.content.Context
import android.graphics.Bitmap

/**
 * Exposes a canvas's context, id, size and bitmap, and lets it be cleared.
 */
internal interface CanvasHost {
    fun getContext(): Context

    fun getCanvasContext(): ICanvasContext

    fun getCanvasId(): String

    fun getHeight(): Int

    fun getWidth(): Int

    fun getBitmap(): Bitmap

    fun clear()
}
