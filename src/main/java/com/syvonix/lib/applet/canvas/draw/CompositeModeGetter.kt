/*
 * Translates the first string of a JSON argument array, written as an HTML canvas
 * composite-operation name, into an Android PorterDuffXfermode, and builds a new xfermode on every
 * call.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import org.json.JSONArray

class CompositeModeGetter(private val array: JSONArray) : () -> PorterDuffXfermode {

    override fun invoke(): PorterDuffXfermode {
        val name = array.optString(0)
        // Unknown or missing names fall back to SRC, which replaces the destination instead of
        // blending it. Matching is case-sensitive, so "lighter" maps to ADD but "Lighter" falls to
        // SRC.
        val mode = when (name) {
            "destination-out" -> PorterDuff.Mode.DST_OUT
            "source-in" -> PorterDuff.Mode.SRC_IN
            "darken" -> PorterDuff.Mode.DARKEN
            "source-out" -> PorterDuff.Mode.SRC_OUT
            "overlay" -> PorterDuff.Mode.OVERLAY
            "screen" -> PorterDuff.Mode.SCREEN
            "source-atop" -> PorterDuff.Mode.SRC_ATOP
            "source-over" -> PorterDuff.Mode.SRC_OVER
            "xor" -> PorterDuff.Mode.XOR
            "lighten" -> PorterDuff.Mode.LIGHTEN
            "lighter" -> PorterDuff.Mode.ADD
            "multiply" -> PorterDuff.Mode.MULTIPLY
            "destination-in" -> PorterDuff.Mode.DST_IN
            "destination-atop" -> PorterDuff.Mode.DST_ATOP
            "destination-over" -> PorterDuff.Mode.DST_OVER
            else -> PorterDuff.Mode.SRC
        }
        return PorterDuffXfermode(mode)
    }
}
