package com.syvonix.lib.applet.utils

import java.io.Closeable

object IOUtils {

    /**
     * Closes each one, skipping nulls and ignoring failures.
     */
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        closeables.forEach {
            // A failing close does not stop the rest from being closed.
            try {
                it?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
