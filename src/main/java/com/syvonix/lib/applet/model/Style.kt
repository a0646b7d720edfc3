package com.syvonix.lib.applet.model

/**
 * Look and place of a native input; sizes are in dp, relative to the page.
 */
class Style {
    val color: String = "#000000"
    /**
     * All eight hex digits are zero, which is transparent whatever the channel order.
     */
    val backgroundColor: String = "#00000000"
    /**
     * Corner radii are null when not given, whereas the other sizes default to 0.
     */
    val borderTopLeftRadius: Float? = null
    val borderTopRightRadius: Float? = null
    val borderBottomRightRadius: Float? = null
    val borderBottomLeftRadius: Float? = null
    val textAlign: String = "left"
    val fontSize: Float = 16f
    val left: Float = 0f
    val top: Float = 0f
    val width: Float = 0f
    val height: Float = 0f
    val maxHeight: Float? = null

    /**
     * The input's top in the page and the page's scroll position, both set together.
     */
    val offsetTop: Float? = null
    val scrollY: Float? = null

    /**
     * Space kept between the input and the keyboard.
     */
    val marginBottom: Float = 0f
}
