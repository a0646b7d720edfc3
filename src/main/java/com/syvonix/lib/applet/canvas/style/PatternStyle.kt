package com.syvonix.lib.applet.canvas.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import android.os.Build
import android.webkit.URLUtil
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext
import com.syvonix.lib.applet.canvas.draw.CanvasPaint
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.ui.util.MainHandler

/**
 * Image pattern style. The image (a network URL or an applet file) loads in the background; once
 * it is there, the canvas redraws and fill or stroke tile it along the axes that repetition names
 * ("repeat", "repeat-x", "repeat-y" or "no-repeat"). Until then the paint keeps its colour.
 */
class PatternStyle(
    canvasContext: Canvas2DContext,
    type: String,
    image: String,
    private val repetition: String
) : CanvasStyle(canvasContext, type) {

    private var pattern: Shader? = null

    init {
        val context = canvasContext.context
        // A value that is not a network URL is taken as an applet file path. Resolving it needs
        // the canvas context to be a FinAppHomeActivity, otherwise the cast throws.
        val imagePath = if (URLUtil.isNetworkUrl(image)) {
            image
        } else {
            (context as FinAppHomeActivity).mAppConfig.getLocalFileAbsolutePath(context, image)
        }
        ImageLoader.get(context).load(imagePath, object : BitmapCallback {
            override fun onLoadSuccess(loaded: Bitmap) {
                // The shader is set on the main thread, where fill and stroke read it, and then
                // the canvas redraws with it.
                MainHandler.getHandler().post {
                    pattern = BitmapShader(
                        loaded,
                        tileMode(repetition == "repeat" || repetition == "repeat-x"),
                        tileMode(repetition == "repeat" || repetition == "repeat-y")
                    )
                    canvasContext.flush()
                }
            }

            // On failure the pattern stays null, so fill and stroke keep the paint's colour.
            override fun onLoadFailure() {
            }
        })
    }

    private fun tileMode(repeat: Boolean): Shader.TileMode {
        return when {
            repeat -> Shader.TileMode.REPEAT
            // On an axis that is not repeated, API 31 and later draw nothing past the image
            // (DECAL). Older versions use CLAMP, which stretches the image's edge pixels.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> Shader.TileMode.DECAL
            else -> Shader.TileMode.CLAMP
        }
    }

    override fun fill(context: Context, paint: CanvasPaint) {
        pattern?.let { paint.setFillShader(it) }
    }

    override fun stroke(context: Context, paint: CanvasPaint) {
        pattern?.let { paint.setStrokeShader(it) }
    }

    override fun reset() {
        // If an image is still loading, its arrival sets the shader again after a reset.
        pattern = null
    }
}
