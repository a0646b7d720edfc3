/*
 * Keeps byte arrays for I420 frames so they can be reused. obtain returns a recycled array of
 * exactly the requested size, or a new one, and tracks it as in use unless it is pinned. release
 * moves a tracked array to the recycled list, and clear drops every reference. Byte totals for
 * both lists change with them, for logUsage.
 */
package com.syvonix.lib.applet.media.transform

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.LinkedList

/**
 * 管理I420格式视频的ByteArray
 *
 */
class BufferPool {

    class PooledBuffer(
        val bytes: ByteArray,
        var inUse: Boolean = false,
        var pinned: Boolean = false
    )

    private val inUse = LinkedList<PooledBuffer>()
    private val recycled = LinkedList<PooledBuffer>()
    private var inUseBytes = 0L
    private var recycledBytes = 0L

    fun obtain(byteCount: Int, keepRes: Boolean): PooledBuffer {
        var ret: PooledBuffer? = null
        // Only an exact size match is reused, found by a linear scan, and the reused array keeps
        // whatever bytes its last user wrote.
        for (idx in recycled.indices) {
            if (recycled[idx].bytes.size == byteCount) {
                ret = recycled.removeAt(idx)
                recycledBytes -= ret.bytes.size
                break
            }
        }
        if (ret == null) {
            ret = PooledBuffer(ByteArray(byteCount))
        }
        ret.pinned = keepRes
        // pinned buffers are handed out without being tracked by the pool
        if (!ret.pinned) {
            ret.inUse = true
            inUse.add(ret)
            inUseBytes += ret.bytes.size
        }
        return ret
    }

    fun logUsage() {
        val formatter = { byteCount: Long ->
            when {
                byteCount < 1024L -> "$byteCount bytes"
                // Integer division truncates, so 460800 bytes prints as 450 kb.
                byteCount < 1048576L -> "${byteCount / 1024}" + " kb"
                else -> "${byteCount / 1048576}" + " mb"
            }
        }
        FinAppTrace.d(
            TAG,
            "showLog InUsing(${this.inUse.size} - ${formatter(inUseBytes)}) " +
                    "Recycled(${recycled.size} - ${formatter(recycledBytes)})"
        )
    }

    fun release(buffer: PooledBuffer) {
        if (buffer.pinned) {
            return
        }
        // Buffers not marked in use are skipped, so releasing the same buffer a second time does
        // not add it to the recycled list twice.
        if (!buffer.inUse) {
            return
        }
        inUse.remove(buffer)
        inUseBytes -= buffer.bytes.size
        buffer.inUse = false
        recycled.add(buffer)
        recycledBytes += buffer.bytes.size
    }

    fun clear() {
        inUse.clear()
        inUseBytes = 0
        recycled.clear()
        recycledBytes = 0
    }

    companion object {
        private const val TAG = "b"
    }
}
