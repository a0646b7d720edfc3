/*
 * Forwards each file to the wrapped callback unchanged, adding no behaviour of its own.
 */
package com.syvonix.lib.applet.canvas.draw

import java.io.File

internal class FileConsumerAdapter(private val consumer: (File) -> Unit) : (File) -> Unit {
    override fun invoke(file: File) {
        consumer.invoke(file)
    }
}
