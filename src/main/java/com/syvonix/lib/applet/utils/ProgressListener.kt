package com.syvonix.lib.applet.utils

/**
 * Called on the thread doing the transfer, so any UI work has to be posted to the main thread.
 */
interface ProgressListener {

    /**
     * contentLength is -1 when unknown; done is true once, at the end.
     */
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
