/*
 * Small bitmap helpers: wrap a bitmap as a drawable, capture a WebView into a bitmap, and decode
 * an image file. Each returns null rather than throwing when its input is null or missing.
 */
@file:JvmName("BitmapUtils")

package com.syvonix.lib.applet.ui.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.webkit.WebView
import java.io.File

fun toDrawable(bitmap: Bitmap?, cxt: Context?): Drawable? {
    var drawable: Drawable? = null
    if (cxt != null && bitmap != null) {
        drawable = BitmapDrawable(cxt.resources, bitmap)
    }
    return drawable
}

fun WebView.snapshot(partial: Boolean): Bitmap? {
    var bitmap: Bitmap? = null
    try {
        // Partial mode sizes the bitmap to the full scaled content height and draws the view into
        // it, e.g. scale 2.0 and contentHeight 1500 give 3000 pixels tall; otherwise only the
        // visible drawing cache is copied.
        if (partial) {
            bitmap = Bitmap.createBitmap(
                measuredWidth,
                (scale * contentHeight).toInt(),
                Bitmap.Config.RGB_565
            )
            val canvas = Canvas(bitmap)
            draw(canvas)
        } else {
            // The drawing cache is built only while enabled, so it is turned on just long enough
            // to copy it.
            isDrawingCacheEnabled = true
            bitmap = Bitmap.createBitmap(drawingCache)
            isDrawingCacheEnabled = false
        }
    } catch (e: Exception) {
        e.printStackTrace()
        bitmap = null
    }

    return bitmap
}

fun decodeFile(file: File?, options: BitmapFactory.Options?): Bitmap? {
    return file?.let {
        if (file.exists()) {
            BitmapFactory.decodeFile(file.absolutePath, options)
        } else {
            null
        }
    }
}
