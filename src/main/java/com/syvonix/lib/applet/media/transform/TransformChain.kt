/*
 * Runs a frame through an ordered list of transformers, feeding each output into the next and
 * returning the last one. Intermediate arrays come from one shared BufferPool. The final step is
 * asked for a pinned buffer, so the pool never recycles the returned bytes. predictSize walks the
 * same list to compute the output size without transforming anything.
 */
package com.syvonix.lib.applet.media.transform

import android.content.Context
import com.syvonix.lib.applet.client.FinAppTrace
import java.text.DecimalFormat

class TransformChain(
    private val transforms: List<Transformer>,
    private var debugListener: DebugDumper?
) {
    private val pool = BufferPool()

    fun process(data: ByteArray, width: Int, height: Int): Transformer.Frame {
        val format = DecimalFormat("00")
        val startTime = System.currentTimeMillis()
        var result = Transformer.Frame(data, width, height)
        var outRef: BufferPool.PooledBuffer? = null
        transforms.forEachIndexed { index, transform ->
            val pair = transform.transform(result, pool, index == transforms.size - 1)
            val dump = pair.first
            debugListener?.dump("${format.format(index)}-${transform.javaClass.simpleName}", dump)
            // The previous step's buffer is released only after the current step has read it, and
            // the caller's input array is never pooled.
            outRef?.let { pool.release(it) }
            outRef = pair.second
            result = dump
            pool.logUsage()
        }
        FinAppTrace.d("Transformers", "frame transform cost - ${System.currentTimeMillis() - startTime}")
        // Because the listener is cleared here, dumps happen for at most one processed frame.
        debugListener = null
        return result
    }

    fun predictSize(width: Int, height: Int): Transformer.Size {
        var size = Transformer.Size(width, height)
        transforms.forEach {
            val inWidth = size.width
            val inHeight = size.height
            size = it.predictSize(size)
            FinAppTrace.d("Transformers",
                "predict(${it.javaClass.simpleName}) from($inWidth, $inHeight) -> to(${size.width}, ${size.height})")
        }
        return size
    }

    fun clearPool() {
        pool.clear()
        pool.logUsage()
    }

    class DebugDumper(context: Context) {

        fun dump(prefix: String, data: Transformer.Frame) {
        }

    }

}
