package com.syvonix.lib.applet.page.components.coverview.model

/**
 * animateCoverView: the style a cover moves to within duration milliseconds.
 */
class AnimateParams {
    val viewId: String = ""
    val duration: Long = 0
    val finalStyle: FinalStyle? = null

    class FinalStyle {
        val rotate: Double? = null
        val opacity: Double? = null
        val scaleX: Double? = null
        val scaleY: Double? = null
        val left: Double? = null
        val top: Double? = null
    }
}
