/*
 * Supplies the string at array index 0 as the text argument.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class TextArgSupplier(private val array: JSONArray) : (() -> String) {
    override fun invoke(): String {
        return array.optString(0)
    }
}
