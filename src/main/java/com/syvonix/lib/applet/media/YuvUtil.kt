/*
 * Wraps native YUV format conversion, mirroring, rotation, cropping and scaling routines that
 * write into caller-supplied destination arrays, and adds an NV21 to RGBA conversion written in
 * Kotlin.
 */
package com.syvonix.lib.applet.media

object YuvUtil {

    init {
        // Runs once, when the object is first accessed; if the library cannot be loaded, that
        // first access fails with an UnsatisfiedLinkError.
        System.loadLibrary("fin-yuvutil")
    }

    external fun yuvI420ToNV21(i420Src: ByteArray, width: Int, height: Int, nv21Dst: ByteArray)
    external fun yuvNV12ToI420(nv12Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray)
    external fun yuvMirrorI420LeftRight(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray)

    external fun yuvRotateI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, degree: Int)

    external fun yuvCropI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, dst_width: Int, dst_height: Int, left: Int, top: Int)

    external fun yuvScaleI420(i420Src: ByteArray, width: Int, height: Int, i420Dst: ByteArray, dstWidth: Int, dstHeight: Int, mode: Int)

    /**
     * @param outputRGBA 需要 width * height * 4
     */
    fun nv21ToRgba(inputNv21: ByteArray, outputRGBA: ByteArray, width: Int, height: Int) {
        // NV21 holds a full Y plane plus an interleaved chroma plane half its size, so a 4x2 frame
        // needs 4 * 2 / 2 * 3 = 12 bytes: 8 of Y and 4 of chroma.
        if (inputNv21.size != width * height / 2 * 3) {
            throw IllegalArgumentException("Invalid inputNv21.size and width, height")
        }
        if (outputRGBA.size != width * height * 4) {
            throw IllegalArgumentException("Invalid outputRGBA.size and width, height")
        }

        for (numY in 0 until height) {
            for (numX in 0 until width) {
                val position = numY * width + numX

                // The VU pair shared by this 2x2 block, in the chroma plane after the Y plane.
                val positionUV = width * height + numY / 2 * width + numX / 2 * 2

                // Bytes are masked to 0..255 before use; for width 4, height 2 and the pixel at
                // x=3, y=1, position is 7 and positionUV is 8 + 0 + 2 = 10, so V is read from byte
                // 10 and U from byte 11.
                val Y = inputNv21[position].toInt() and 0xFF
                val V = (inputNv21[positionUV].toInt() and 0xFF) - 128
                val U = (inputNv21[positionUV + 1].toInt() and 0xFF) - 128

                // Each channel is clamped to 0..255 before it is narrowed to a byte.
                outputRGBA[position * 4] = (Y + 1.370705 * V).toInt().coerceIn(0, 255).toByte()
                outputRGBA[position * 4 + 1] = (Y - 0.337633 * U - 0.698001 * V).toInt().coerceIn(0, 255).toByte()
                outputRGBA[position * 4 + 2] = (Y + 1.732446 * U).toInt().coerceIn(0, 255).toByte()
                outputRGBA[position * 4 + 3] = 255.toByte()
            }
        }
    }
}
