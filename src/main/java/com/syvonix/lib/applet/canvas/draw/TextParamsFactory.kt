/*
 * Builds Text params from a JSON array [text, x, y, extra]; the parsing is identical to
 * TextBaselineParamsFactory.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.Canvas2DContext.Text
import com.syvonix.lib.applet.ui.util.orDefaultIfNaN
import org.json.JSONArray

internal class TextParamsFactory(private val array: JSONArray) : () -> Text {
    override fun invoke(): Text {
        return array.run {
            Text(
                getString(0),
                optDouble(1).toFloat(),
                optDouble(2).toFloat(),
                optDouble(3).orDefaultIfNaN(-1f).toFloat()
            )
        }
    }
}
