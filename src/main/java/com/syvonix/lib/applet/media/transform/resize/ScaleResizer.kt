/*
 * Scales an I420 frame by a set factor through YuvUtil and writes the result into a buffer from
 * the pool. setScale changes the factor for later frames.
 */
package com.syvonix.lib.applet.media.transform.resize

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.Transformer
import kotlin.Pair

class ScaleResizer(private var scale: Float = 1f) : Transformer {

    override fun transform(src: Transformer.Frame, pool: BufferPool, keepRes: Boolean): Pair<Transformer.Frame, BufferPool.PooledBuffer> {
        val predict = predictSize(src.size)
        val outWidth = predict.width
        val outHeight = predict.height
        // The byte count comes from the predicted size, so the destination matches the dimensions
        // passed to the scaler.
        val outRef = pool.obtain(Transformer.Size(outWidth, outHeight).getYuvByteCount(), keepRes)

        YuvUtil.yuvScaleI420(
            src.bytes,
            src.width,
            src.height,
            outRef.bytes,
            outWidth,
            outHeight,
            3 // filter mode
        )

        return Transformer.Frame(outRef.bytes, outWidth, outHeight) to outRef
    }

    override fun predictSize(size: Transformer.Size): Transformer.Size {
        // Each side is truncated, then rounded down to even so the chroma planes get whole sizes.
        // For 1280x720 at 0.33 this gives 422.4 and 237.6, so the output is 422x236.
        return Transformer.Size(
            (size.width * scale).toInt().let { if (it % 2 != 0) it - 1 else it },
            (size.height * scale).toInt().let { if (it % 2 != 0) it - 1 else it }
        )
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

}
