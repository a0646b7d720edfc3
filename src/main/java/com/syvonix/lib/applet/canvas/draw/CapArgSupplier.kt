/*
 * Supplies the string at array index 0 as the line cap name.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal class CapArgSupplier (private val array: JSONArray) : (() -> String) {
    override fun invoke(): String {
        return array.optString(0)
    }
}
