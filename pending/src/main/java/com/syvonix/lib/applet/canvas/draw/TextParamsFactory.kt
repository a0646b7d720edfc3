package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.modules.canvas.context.draw.CanvasContext.TextParams
import com.syvonix.lib.applet.ui.util.orDefaultIfNaN
import org.json.JSONArray

/**
 * getString throws if index 0 is missing or null; a missing index 3 is turned into -1, while a
 * missing x or y stays NaN.
 */
internal class TextParamsFactory(private val array: JSONArray) : () -> TextParams {
    override fun invoke(): TextParams {
        return array.run {
            TextParams(
                getString(0),
                optDouble(1).toFloat(),
                optDouble(2).toFloat(),
                orDefaultIfNaN(optDouble(3), -1f).toFloat()
            )
        }
    }
}
