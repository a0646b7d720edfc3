/*
 * Shows animated GIFs inside a zoomable, tiling SubsamplingScaleImageView by delegating decoding
 * to a GifAdapter. setGif supplies the bytes, startGif and stopGif drive playback, and every
 * decoded frame replaces the displayed image. Detaching from the window clears the adapter.
 */
package com.syvonix.lib.applet.externallib.subscaleview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifAdapter
import com.syvonix.lib.applet.gif.view.GifView

/**
 * Frames come from gifAdapter, and each Bitmap it delivers is handed to setImage through
 * ImageSource.bitmap.
 */
class SubsamplingScaleGifImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SubsamplingScaleImageView(context, attrs), GifView {

    /**
     * Although lazy, the adapter is created during construction because init touches it.
     */
    private val gifAdapter by lazy {
        GifAdapter()
    }

    init {
        gifAdapter.setOnFrameAvailable(object : GifAdapter.OnFrameAvailable {
            override fun onFrameAvailable(bitmap: Bitmap) {
                // Passing the current state keeps zoom and center across frames instead of
                // resetting the view for each bitmap.
                setImage(ImageSource.bitmap(bitmap), this@SubsamplingScaleGifImageView.state)
            }

        })
    }

    override fun startGif() {
        gifAdapter.startAnimation()
    }

    override fun stopGif() {
        gifAdapter.stopAnimation()
    }

    override fun getGifHeight(): Int {
        return gifAdapter.getGifHeight()
    }

    override fun getGifWidth(): Int {
        return gifAdapter.getGifWidth()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Cleared after the superclass detach, so a reattached view needs setGif again before
        // playing.
        gifAdapter.clear()
    }

    override fun setGif(data: ByteArray) {
        gifAdapter.setBytes(data)
    }
}
