package com.syvonix.lib.applet.page.components.coverview.model

/**
 * Place and size of a native view in the page, in dp.
 */
class Position {
    val left: Double? = null
    val top: Double? = null
    val width: Double? = null
    val height: Double? = null
}
