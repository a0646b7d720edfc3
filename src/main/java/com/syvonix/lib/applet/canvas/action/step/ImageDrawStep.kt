/*
 * Draws an image, given as a local path or a network URL, into a rectangle of a canvas, following
 * the three canvas drawImage argument forms. loadImage parses the JSON params into crop and
 * destination fields and starts an asynchronous load. On success it stores the bitmap and fills
 * srcRect and dstRectF, then posts the callback. Until then draw paints nothing, and release
 * recycles the bitmap. Subclasses decide how drawBitmap paints the bitmap.
 */
package com.syvonix.lib.applet.canvas.action.step

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.webkit.URLUtil
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.ui.util.orDefaultIfNaN
import org.json.JSONArray

abstract class ImageDrawStep(context: Context, private val params: JSONArray) : BaseDrawStep<Bitmap>() {
    /**
     * Element 0 is the image: a network URL goes to the loader unchanged, and any other value is
     * resolved to an absolute local file path through the hosting activity's app config, so the
     * context must be that activity or the cast throws.
     */
    private val imagePath = (params.optString(0) ?: "").let { path ->
        if (URLUtil.isNetworkUrl(path)) {
            path
        } else {
            (context as FinAppHomeActivity).mAppConfig.getLocalFileAbsolutePath(context, path)
        }
    }
    private var leftOffset: Float = 0F
    private var topOffset: Float = 0F
    /**
     * A crop or destination size of zero or below means use the loaded bitmap's own extent; -1 is
     * the starting value for all four sizes.
     */
    private var cropWidth: Float = -1F
    private var cropHeight: Float = -1F

    private var dx: Float = 0F
    private var dy: Float = 0F
    private var dWidth: Float = -1F
    private var dHeight: Float = -1F

    private val srcRect = Rect()
    private val dstRectF = RectF()

    private var bitmap: Bitmap? = null

    override fun draw(canvas: Canvas, paint: CanvasPaint) {
        // Before a load succeeds, bitmap is null and nothing is drawn; a recycled bitmap is
        // skipped because drawing it would throw.
        bitmap?.let { bitmap ->
            if (!bitmap.isRecycled) {
                drawBitmap(canvas, bitmap, srcRect, dstRectF, paint)
            }
        }
    }

    open fun loadImage(context: Context, onResult: (bitmap: Bitmap) -> Unit) {
        // Only 3, 5 or 9 arguments set fields; any other count keeps the current values, which
        // start as the whole bitmap at its natural size at (0, 0).
        when (params.length()) {
            3 -> {
                // drawImage(image, dx, dy)
                dx = params.optDouble(1).toFloat()
                dy = params.optDouble(2).toFloat()
            }
            5 -> {
                // drawImage(image, dx, dy, dWidth, dHeight)
                dx = params.optDouble(1).toFloat()
                dy = params.optDouble(2).toFloat()
                dWidth = params.optDouble(3, -1.0).orDefaultIfNaN(-1.0).toFloat()
                dHeight = params.optDouble(4, -1.0).orDefaultIfNaN(-1.0).toFloat()
                FinAppTrace.d(
                    "ImageDrawAction",
                    "onCreate(${params.length()} dx=$dx, dy=$dy, dWidth=$dWidth, dHeight=$dHeight)"
                )
            }
            9 -> {
                // drawImage(image, sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight)
                leftOffset = params.optDouble(1, 0.0).orDefaultIfNaN(0.0).toFloat()
                topOffset = params.optDouble(2, 0.0).orDefaultIfNaN(0.0).toFloat()
                cropWidth = params.optDouble(3, -1.0).orDefaultIfNaN(-1.0).toFloat()
                cropHeight = params.optDouble(4, -1.0).orDefaultIfNaN(-1.0).toFloat()
                dx = params.optDouble(5).toFloat()
                dy = params.optDouble(6).toFloat()
                dWidth = params.optDouble(7, -1.0).orDefaultIfNaN(-1.0).toFloat()
                dHeight = params.optDouble(8, -1.0).orDefaultIfNaN(-1.0).toFloat()
            }
        }

        ImageLoader.get(context).load(
            imagePath,
            object : BitmapCallback {
                override fun onLoadSuccess(loaded: Bitmap) {
                    bitmap = loaded

                    val left = leftOffset.toInt()
                    val top = topOffset.toInt()
                    // Example: sx=10, sy=20, sWidth=-1, sHeight=50 on a 200x100 bitmap gives
                    // srcRect (10, 20, 200, 70), so a missing width runs to the bitmap's right
                    // edge.
                    srcRect.set(
                        left,
                        top,
                        left + if (cropWidth <= 0.0f) loaded.width - left else cropWidth.toInt(),
                        top + if (cropHeight <= 0.0f) loaded.height - top else cropHeight.toInt()
                    )

                    // The destination is sized independently of srcRect: dx=5 with dWidth=0 on a
                    // 200-wide bitmap spans 5..205, the bitmap's natural width.
                    dstRectF.set(
                        dx,
                        dy,
                        dx + if (dWidth <= 0.0f) loaded.width.toFloat() else dWidth,
                        dy + if (dHeight <= 0.0f) loaded.height.toFloat() else dHeight
                    )

                    FinAppTrace.d(
                        "ImageDrawAction",
                        "ImageDrawStep.execute srcRect=$srcRect dstRectF=$dstRectF"
                    )
                    // onResult is posted through MainHandler only after srcRect and dstRectF are
                    // filled, so a caller that redraws from it sees the finished rectangles.
                    MainHandler.getHandler().post {
                        onResult(loaded)
                    }
                }

                override fun onLoadFailure() {
                    // 忽略加载失败的情况
                }
            })
    }

    override fun attach(paint: CanvasPaint) {
    }

    override fun detach(paint: CanvasPaint) {
    }

    override fun release() {
        // Recycles the loaded bitmap and drops the reference; later draw calls paint nothing until
        // loadImage succeeds again.
        bitmap?.let { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            this.bitmap = null
        }
    }

    /**
     * @param sRect : 从 source bitmap中获取的显示区域
     * @param dRect : 在此canvas中重新定义要显示的位置和尺寸 (负数则会显示不全)
     */
    abstract fun drawBitmap(canvas: Canvas, bitmap: Bitmap, sRect: Rect, dRect: RectF, paint: CanvasPaint)

    companion object
}
