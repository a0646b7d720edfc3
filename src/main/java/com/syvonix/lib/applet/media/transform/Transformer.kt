/*
 * Contract for chain steps: predictSize reports the output size, and transform writes into a
 * pooled buffer and returns the frame with that buffer so the caller can release it.
 */
package com.syvonix.lib.applet.media.transform

import kotlin.Pair

interface Transformer {

    class Size(val width: Int, val height: Int) {
        fun getYuvByteCount(): Int {
            // I420 takes 1.5 bytes per pixel, so 640x480 gives 640*480/2*3 = 460800.
            return width * height / 2 * 3
        }

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }
    }

    class Frame(val bytes: ByteArray, val size: Size) {
        val width: Int
            get() = size.width
        val height: Int
            get() = size.height

        constructor(bytes: ByteArray, width: Int, height: Int) : this(bytes, Size(width, height))
    }

    fun predictSize(size: Size): Size

    fun transform(src: Frame, pool: BufferPool, keepRes: Boolean): Pair<Frame, BufferPool.PooledBuffer>

}
