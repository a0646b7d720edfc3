package com.syvonix.lib.applet.gif.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView

class GifImageView constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs), GifView {

    private val gifAdapter by lazy {
        GifAdapter()
    }

    init {
        gifAdapter.setOnFrameAvailable(object: GifAdapter.OnFrameAvailable {
            override fun onFrameAvailable(bitmap: Bitmap?) {
                setImageBitmap(bitmap)
            }
        })
    }

    fun startGif() {
        gifAdapter.startAnimation()
    }

    fun stopGif() {
        gifAdapter.stopAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.clear()
    }

    fun setGif(data: ByteArray) {
        gifAdapter.setBytes(data)
    }

    fun getGifWidth(): Int {
        return gifAdapter.getGifWidth()
    }

    fun getGifHeight(): Int {
        return gifAdapter.getGifHeight()
    }
}
