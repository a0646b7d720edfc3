/*
 * Android View that hosts a Canvas2DContext: onDraw hands each frame's canvas to the context, and
 * size changes are forwarded to it. requestDraw and clear trigger a redraw from any thread.
 * getBitmap renders the view into an off-screen bitmap, and a hardware layer is requested at
 * construction.
 */
package com.syvonix.lib.applet.canvas.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.syvonix.lib.applet.canvas.CanvasHost
import com.syvonix.lib.applet.ui.util.dp2pixels
import com.syvonix.lib.applet.ui.util.isMainThread

class CanvasView(context: Context) : View(context), CanvasHost {

    override val canvasContext = Canvas2DContext(this)

    init {
        RectF()
        val value = context.dp2pixels(1).toFloat()
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = Color.LTGRAY
            strokeWidth = value
            textSize = context.dp2pixels(8).toFloat()
            pathEffect = DashPathEffect(floatArrayOf(context.dp2pixels(4).toFloat(), context.dp2pixels(4).toFloat()), 0f)
            context.dp2pixels(8)
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    override fun requestDraw() {
        // invalidate may only be called on the UI thread, while postInvalidate queues the same
        // redraw from any other thread.
        if (isMainThread()) {
            invalidate()
        } else {
            postInvalidate()
        }
    }

    override fun getBitmap(): Bitmap {
        // Throws if the view has not been laid out yet, because a bitmap cannot have zero width or
        // height; draw then renders the view, through onDraw, into the new bitmap.
        val canvasBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(canvasBmp))

        return canvasBmp
    }

    override fun getCanvasId(): String {
        // Falls back to "default" when no tag is set, so several untagged views report the same
        // id.
        return tag?.toString() ?: "default"
    }

    /**
     * Drops every kept step, so the view shows an empty canvas.
     */
    override fun clear() {
        canvasContext.clearCache()
        requestDraw()
    }

    override fun onDraw(canvas: Canvas) {
        if (canvas == null) return

        canvasContext.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        canvasContext.onSizeChanged(w, h)
    }

    companion object
}
