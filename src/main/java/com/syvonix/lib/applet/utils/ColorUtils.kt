package com.syvonix.lib.applet.utils

import android.graphics.Color

object ColorUtils {

    /**
     * Reads "#RGB", "#RRGGBB", "#AARRGGBB", "rgb(r, g, b)", "rgba(r, g, b, a)" and colour names;
     * anything else is transparent.
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        val value = color?.trim()?.lowercase()
        if (value.isNullOrEmpty()) {
            return Color.TRANSPARENT
        }
        return try {
            when {
                value.startsWith("#") && value.length == 4 -> {
                    // e.g. "#f0a" becomes "#ff00aa".
                    Color.parseColor("#" + value.substring(1).map { "$it$it" }.joinToString(""))
                }
                value.startsWith("rgb") -> {
                    val parts = value.substringAfter("(").substringBefore(")").split(",").map { it.trim() }
                    // Alpha is given from 0 to 1, e.g. 0.5 gives 127.
                    val alpha = if (parts.size > 3) (parts[3].toFloat() * 255).toInt() else 255
                    // Missing or non-numeric parts throw, which gives transparent.
                    Color.argb(alpha, parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
                }
                else -> Color.parseColor(value)
            }
        } catch (e: Exception) {
            Color.TRANSPARENT
        }
    }

    /**
     * Light by perceived brightness, so dark icons or text go on top of it.
     */
    @JvmStatic
    fun isLightColor(color: Int): Boolean {
        // e.g. white gives 255, mid grey (128) counts as light, and pure red gives 76, which is
        // dark.
        val brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return brightness >= 128
    }

    /**
     * Whether a navigation bar whose text has this colour is a dark one: light text ("white") is
     * what a dark bar shows.
     */
    @JvmStatic
    fun isDark(textColor: Int): Boolean = isLightColor(textColor)

    /**
     * The colour darkened by alpha (0 to 255) and made opaque; alpha 0 leaves it as it is.
     */
    @JvmStatic
    fun getColor(color: Int, alpha: Int): Int {
        if (alpha == 0) {
            return color
        }
        // Alpha 255 gives black. e.g. alpha 51 keeps 80%, so a channel of 200 becomes 160.
        val a = 1 - alpha / 255f
        val red = (Color.red(color) * a + 0.5).toInt()
        val green = (Color.green(color) * a + 0.5).toInt()
        val blue = (Color.blue(color) * a + 0.5).toInt()
        return Color.rgb(red, green, blue)
    }
}
