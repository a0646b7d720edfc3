/*
 * Wraps an error callback so each error's stack trace is printed to standard error before it is
 * forwarded.
 */
package com.syvonix.lib.applet.canvas.draw

internal class ErrorConsumerAdapter(private val consumer: (Throwable) -> Unit) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
        consumer.invoke(error)
    }
}
