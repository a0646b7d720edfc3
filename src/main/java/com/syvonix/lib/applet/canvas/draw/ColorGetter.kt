/*
 * Yields element 0 of the held JSON array as an Int, converted by JsonArrayConverter on each call.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import org.json.JSONArray

class ColorGetter(private val array: JSONArray) : () -> Int {

    override fun invoke(): Int {
        return JsonArrayConverter.getInt(array, 0)
    }
}
