/*
 * Reads element 0 of the JSON array as a Float line width; a missing element gives NaN.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

class LineWidthGetter(private val array: JSONArray) : () -> Float {

    override fun invoke(): Float {
        return array.optDouble(0).toFloat()
    }
}
