package com.syvonix.lib.applet.canvas

import java.io.File

/**
 * A drawing context bound to its host canvas.
 */
interface ICanvasContext {
    val iCanvas: CanvasHost

    /**
     * Writes the region (x, y, width, height, in canvas units) scaled to destWidth × destHeight
     * (-1 keeps the region's pixel size) to a new file in tempDir.
     */
    fun saveToFile(
        tempDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    )
}
