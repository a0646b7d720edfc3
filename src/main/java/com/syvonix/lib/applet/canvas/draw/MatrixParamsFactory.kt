/*
 * Builds a Transform from a JSON array: both of the first two fields are read from index 0 (NaN if
 * it is missing), the next four are zero, and each Transform gets a new Matrix.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Matrix
import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.Transform
import org.json.JSONArray

internal class MatrixParamsFactory(private val array: JSONArray) : () -> Transform {
    override fun invoke(): Transform {
        return array.run {
            Transform(
                optDouble(0).toFloat(),
                optDouble(0).toFloat(),
                0f,
                0f,
                0f,
                0f,
                Matrix()
            )
        }
    }
}
