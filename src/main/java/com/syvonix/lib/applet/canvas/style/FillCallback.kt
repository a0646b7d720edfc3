/*
 * Wraps a CanvasPaint as a (Shader) -> Unit function that installs the shader as the fill shader.
 */
package com.syvonix.lib.applet.canvas.style

import android.graphics.Shader
import com.syvonix.lib.applet.canvas.draw.CanvasPaint

internal class FillCallback(private val paint: CanvasPaint) : (Shader) -> Unit {

    override operator fun invoke(shader: Shader) {
        applyFill(shader)
    }

    fun applyFill(shader: Shader) {
        paint.setFillShader(shader)
    }

}
