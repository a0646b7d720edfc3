/*
 * Returns element 0 of the JSON array as a string, empty when the element is missing.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

class TextGetter(private val array: JSONArray) : () -> String {

    override fun invoke(): String {
        return array.optString(0)
    }
}
