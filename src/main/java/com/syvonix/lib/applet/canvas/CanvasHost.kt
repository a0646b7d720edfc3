package com.syvonix.lib.applet.canvas

import android.content.Context
import android.graphics.Bitmap

/**
 * Exposes a canvas's context, id, size and bitmap, and lets it be cleared or redrawn.
 */
interface CanvasHost {
    fun getContext(): Context

    val canvasContext: ICanvasContext

    fun getCanvasId(): String

    fun getHeight(): Int

    fun getWidth(): Int

    fun getBitmap(): Bitmap

    fun clear()

    /**
     * Schedules a redraw, in which the host passes its canvas to the context's draw.
     */
    fun requestDraw()
}
