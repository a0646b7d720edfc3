/*
 * Result callbacks for image loads; the three sub-interfaces fix the result to a File, a Bitmap or
 * a Drawable, each matching one ImageLoader.load overload.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import java.io.File

/**
 * Called on a background thread.
 */
interface ImageLoadCallback<T> {
    fun onLoadSuccess(r: T)

    fun onLoadFailure()
}

interface FileCallback : ImageLoadCallback<File>

interface BitmapCallback : ImageLoadCallback<Bitmap>

interface DrawableCallback : ImageLoadCallback<Drawable>
