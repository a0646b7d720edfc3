/*
 * An ImageView that plays an animated GIF. The raw bytes go to a GifAdapter, and each frame bitmap
 * the adapter reports through its frame callback is drawn. setGif loads the data, startGif and
 * stopGif control playback, and detaching from the window clears the adapter.
 */
package com.syvonix.lib.applet.gif.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifAdapter

class GifImageView constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs), GifView {

    private val gifAdapter by lazy {
        GifAdapter()
    }

    /**
     * The callback is registered at construction, so frames produced after startGif reach
     * setImageBitmap.
     */
    init {
        gifAdapter.setOnFrameAvailable(object: GifAdapter.OnFrameAvailable {
            override fun onFrameAvailable(bitmap: Bitmap?) {
                setImageBitmap(bitmap)
            }
        })
    }

    override fun startGif() {
        gifAdapter.startAnimation()
    }

    override fun stopGif() {
        gifAdapter.stopAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.clear()
    }

    override fun setGif(data: ByteArray) {
        gifAdapter.setBytes(data)
    }

    override fun getGifWidth(): Int {
        return gifAdapter.getGifWidth()
    }

    override fun getGifHeight(): Int {
        return gifAdapter.getGifHeight()
    }
}
