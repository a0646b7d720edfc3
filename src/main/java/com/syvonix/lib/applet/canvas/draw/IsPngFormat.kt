/*
 * Reports whether the format string is exactly "png"; the check is case-sensitive.
 */
package com.syvonix.lib.applet.canvas.draw

internal class IsPngFormat(private val format: String) : () -> Boolean {

    override fun invoke(): Boolean {
        return format == "png"
    }
}
