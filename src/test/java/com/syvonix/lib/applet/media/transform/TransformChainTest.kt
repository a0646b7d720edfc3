/*
 * Checks a crop-then-scale chain on a small I420 frame, down to the exact bytes of the output, and
 * that predictSize agrees with the size process gives. It also checks NV21 to RGBA on a flat gray
 * frame.
 */
package com.syvonix.lib.applet.media.transform

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.resize.AspectRatioCrop
import com.syvonix.lib.applet.media.transform.resize.ScaleResizer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransformChainTest {

    /** An 8x4 I420 frame: Y = 10x + y, U = 100 + x, V = 200 + y (per 2x2 block). */
    private fun frame(): ByteArray {
        // For byte index i, x = i % 8 and y = i / 8. For example, i = 9 gives x = 1, y = 1, and Y
        // = 11.
        val y = ByteArray(32) { (10 * (it % 8) + it / 8).toByte() }
        val u = ByteArray(8) { (100 + it % 4).toByte() }
        val v = ByteArray(8) { (200 + it / 4).toByte() }
        return y + u + v
    }

    @Test
    fun chainCropsAndScalesAndNv21TurnsToRgba() {
        // A 1:1 crop of the 8x4 frame keeps the middle 4x4, columns 2 to 5, and a scale of 1
        // leaves that size unchanged.
        val chain = TransformChain(listOf(AspectRatioCrop(1, 1), ScaleResizer(1f)), null)

        val out = chain.process(frame(), 8, 4)

        val predicted = chain.predictSize(8, 4)
        assertEquals(4, out.width)
        assertEquals(4, out.height)
        assertEquals(predicted.width, out.width)
        assertEquals(predicted.height, out.height)
        // columns 2..5 of every row, and the chroma of block columns 1..2
        val y = ByteArray(16) { (10 * (2 + it % 4) + it / 4).toByte() }
        val u = byteArrayOf(101, 102, 101, 102)
        val v = byteArrayOf(200.toByte(), 200.toByte(), 201.toByte(), 201.toByte())
        // The I420 output is 16 Y, 4 U and 4 V bytes, so only the first 24 bytes are compared. For
        // example, output Y index 4 is row 1, column 0, which is source column 2: 10*2+1 = 21.
        assertArrayEquals(y + u + v, out.bytes.copyOf(24))

        // a gray NV21 frame: Y = 200, V and U = 128
        val nv21 = ByteArray(48) { if (it < 32) 200.toByte() else 128.toByte() }
        val rgba = ByteArray(8 * 4 * 4)
        YuvUtil.nv21ToRgba(nv21, rgba, 8, 4)
        // Y 200 with neutral chroma of 128 gives R, G and B of 200 each, and every fourth byte is
        // alpha 255.
        assertArrayEquals(ByteArray(rgba.size) { if (it % 4 == 3) 255.toByte() else 200.toByte() }, rgba)
    }
}
