package com.syvonix.lib.applet.media.encoder

/**
 * Takes input items one by one on its own thread.
 */
interface Encoder<D> {
    fun enqueue(data: D)

    fun startAsync()

    /**
     * The callback runs on the encoder's thread once encoding has stopped.
     */
    fun stopAsync(callback: () -> Unit)
}
