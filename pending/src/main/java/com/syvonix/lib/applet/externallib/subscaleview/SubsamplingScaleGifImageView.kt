package com.syvonix.lib.applet.externallib.subscaleview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifAdapter
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.g

/**
 * Frames come from gifAdapter, and each Bitmap it delivers is handed to setImage through a.a.
 */
class SubsamplingScaleGifImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : c(context, attrs), g {

    private val gifAdapter by lazy {
        GifAdapter()
    }

    init {
        // This init block forces the lazy adapter to be created while the view is constructed.
        gifAdapter.a(object : GifAdapter.f {
            override fun a(bitmap: Bitmap) {
                setImage(a.a(bitmap))
            }

        })
    }

    override fun e() {
        gifAdapter.a()
    }

    override fun f() {
        gifAdapter.e()
    }

    override fun getGifHeight(): Int {
        return gifAdapter.b()
    }

    override fun getGifWidth(): Int {
        return gifAdapter.c()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The adapter is released after the view leaves its window.
        gifAdapter.d()
    }

    override fun setGif(data: ByteArray) {
        gifAdapter.a(data)
    }
}
