package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

/**
 * Returns -1 when no size is found, which FontSizeSetter ignores.
 */
class FontSizeGetter(private val array: JSONArray) : () -> Float {

    override fun invoke(): Float {
        val font = array.optString(0, "")
        // The last "<n>px" token of the font string is the size
        val size = font.trim().split(" ")
            .filter { it.isNotEmpty() }
            .lastOrNull { "\\d+px".toRegex().matches(it) }
            ?: return -1F
        return size.replace("px", "", true).toFloat()
    }
}
