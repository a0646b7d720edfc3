/*
 * Wraps a CanvasPaint as a (Shader) -> Unit function that installs the shader as the stroke
 * shader.
 */
package com.syvonix.lib.applet.canvas.style

import android.graphics.Shader
import com.syvonix.lib.applet.canvas.draw.CanvasPaint

internal class StrokeCallback(private val paint: CanvasPaint) : (Shader) -> Unit {

    override operator fun invoke(shader: Shader) {
        applyStroke(shader)
    }

    fun applyStroke(shader: Shader) {
        paint.setStrokeShader(shader)
    }

}
