package com.syvonix.lib.applet.canvas.draw

import android.graphics.DashPathEffect
import org.json.JSONArray

/**
 * Expects array[0] as the intervals list and array[1] as the phase.
 */
class DashEffectFactory(private val array: JSONArray) : () -> DashPathEffect {

    override fun invoke(): DashPathEffect {
        val list = array.getJSONArray(0)
        // Android needs an even count of at least two intervals; an empty list (no dash) draws
        // a solid line.
        val intervals = if (list.length() == 0) floatArrayOf(1f, 0f) else FloatArray(list.length() * (1 + list.length() % 2)) {
            list.optDouble(it % list.length()).toFloat()
        }
        val phase = array.optDouble(1).toFloat()
        return DashPathEffect(intervals, phase)
    }
}
