package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/**
 * A layer of native views over a page web view. It takes no touches itself, so touches outside
 * its children reach the page.
 */
open class BaseFrameLayout(context: Context) : FrameLayout(context) {

    /**
     * The layer never takes focus or clicks from the page itself.
     */
    init {
        isClickable = false
        isFocusable = false
    }
}
