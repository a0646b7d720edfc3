/*
 * Center-crops an I420 frame to the largest region with the configured width:height ratio that
 * fits inside it, and copies that region into a pooled buffer through YuvUtil.
 */
package com.syvonix.lib.applet.media.transform.resize

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.Transformer
import kotlin.Pair
import kotlin.math.min

class AspectRatioCrop(private var widthRatio: Int, private var heightRatio: Int) : Transformer {

    override fun transform(src: Transformer.Frame, pool: BufferPool, keepRes: Boolean): Pair<Transformer.Frame, BufferPool.PooledBuffer> {
        val predictSize = predictSize(src.size)
        val outWidth = predictSize.width
        val outHeight = predictSize.height
        val outRef = pool.obtain(predictSize.getYuvByteCount(), keepRes)
        // Offsets are centered, then rounded down to even so the crop starts on a chroma sample.
        // With 1920x1080 and ratio 4:3 the output is 1440x1080 and innerOffX is 240.
        val innerOffX = ((src.width - outWidth) / 2).let { if (it % 2 != 0) it - 1 else it }
        val innerOffY = ((src.height - outHeight) / 2).let { if (it % 2 != 0) it - 1 else it }

        YuvUtil.yuvCropI420(
            src.bytes,
            src.width,
            src.height,
            outRef.bytes,
            outWidth,
            outHeight,
            innerOffX,
            innerOffY
        )
        return Transformer.Frame(outRef.bytes, predictSize) to outRef
    }

    override fun predictSize(size: Transformer.Size): Transformer.Size {
        val scaleX = size.width * 1f / widthRatio
        val scaleY = size.height * 1f / heightRatio
        // The smaller scale keeps the result inside the source. For 1920x1080 at 4:3, scaleX 480
        // and scaleY 360 give 360, so the size is 1440x1080, and each side is then rounded down to
        // even.
        val finalScale = min(scaleX, scaleY)
        return Transformer.Size(
            (widthRatio * finalScale).toInt().let { if (it % 2 != 0) it - 1 else it },
            (heightRatio * finalScale).toInt().let { if (it % 2 != 0) it - 1 else it }
        )
    }

    fun setRatio(widthRatio: Int, heightRatio: Int) {
        this.widthRatio = widthRatio
        this.heightRatio = heightRatio
    }

}
