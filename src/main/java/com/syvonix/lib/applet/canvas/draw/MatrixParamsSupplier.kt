/*
 * Builds MatrixParams from the object at array index 0, which must exist, or getJSONObject throws
 * JSONException.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.MatrixParams
import org.json.JSONArray

internal class MatrixParamsSupplier (private val array: JSONArray)  : (() -> MatrixParams) {
    override fun invoke(): MatrixParams {
        val arg = array.getJSONObject(0)
        // Keys are passed in a, d, c, b, e, f order; a missing key gives NaN.
        return MatrixParams(
            arg.optDouble("a").toFloat(),
            arg.optDouble("d").toFloat(),
            arg.optDouble("c").toFloat(),
            arg.optDouble("b").toFloat(),
            arg.optDouble("e").toFloat(),
            arg.optDouble("f").toFloat()
        )
    }
}
