/*
 * Runs an encoder's work serially on its own looper. Message 1 carries an input item to onData,
 * and message 2 runs stopEncoding, invokes the stop callback once and quits the looper. startAsync
 * starts the thread and runs startEncoding from onLooperPrepared, before any queued message is
 * handled. enqueue and stopAsync do nothing until the looper exists.
 */
package com.syvonix.lib.applet.media.encoder

import android.os.Handler
import android.os.HandlerThread
import android.os.Message

abstract class EncoderThread<D>(name: String) : HandlerThread(name),
    Encoder<D> {

    private var callback: (() -> Unit)? = null
    private var pendingStart: Runnable? = null
    /**
     * Created lazily because it needs the thread's looper, which exists only after start.
     */
    private val myHandler by lazy {
        Handler(looper, Handler.Callback {
            when (it.what) {
                1 -> {
                    @Suppress("UNCHECKED_CAST")
                    onData(it.obj as D)
                }
                2 -> {
                    stopEncoding()
                    callback?.invoke()
                    callback = null
                    quit()
                }
            }
            true
        })
    }

    override fun enqueue(data: D) {
        if (!isReady()) {
            return
        }
        myHandler.obtainMessage(1, data).sendToTarget()
    }

    override fun startAsync() {
        pendingStart = Runnable { startEncoding() }
        start()
    }

    /**
     * Runs on the new thread before the loop begins, so startEncoding finishes before any data
     * message is handled.
     */
    override fun onLooperPrepared() {
        pendingStart?.run()
        pendingStart = null
    }

    override fun stopAsync(callback: () -> Unit) {
        if (!isReady()) {
            return
        }
        this.callback = callback
        myHandler.obtainMessage(2).sendToTarget()
    }

    abstract fun onData(data: D)

    abstract fun startEncoding()

    abstract fun stopEncoding()

    /**
     * Before start, looper is null, so input and stop requests are ignored.
     */
    open fun isReady(): Boolean {
        return looper != null
    }

    /**
     * Converts wall-clock milliseconds to microseconds, so its resolution is one millisecond.
     */
    fun getTimestampUs(): Long {
        return System.currentTimeMillis() * 1000
    }
}
