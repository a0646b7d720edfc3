/*
 * A Canvas2DContext bound to an OffScreenCanvas that takes all of its drawing from the parent
 * class and only turns down saving to a file.
 */
package com.syvonix.lib.applet.canvas.offscreen

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext
import java.io.File

class OffscreenCanvasContext(offscreenCanvas: OffScreenCanvas) :
    Canvas2DContext(offscreenCanvas) {

    override fun saveToFile(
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
    ) {
        // Ignores every argument and reports failure through onFail instead of throwing; onSuccess
        // is never called.
        onFail.invoke(UnsupportedOperationException("Offscreen canvas do not support this function."))
    }
}
