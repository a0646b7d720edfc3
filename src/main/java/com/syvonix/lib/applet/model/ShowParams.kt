package com.syvonix.lib.applet.model

/**
 * Options of a native input or textarea shown over the page (showKeyboard / textarea_showKeyboard).
 */
open class ShowParams {
    val inputId: Long? = null
    val adjustPosition: Boolean = true
    /**
     * These defaults apply when the page leaves a field out: 140 characters, no placeholder, and
     * -1 for both cursor and selectionStart.
     */
    val maxLength: Int = 140
    val placeholder: String = ""
    val placeholderStyle: PlaceholderStyle = PlaceholderStyle()
    val defaultValue: String = ""
    val selectionStart: Int = -1
    val selectionEnd: Int? = null
    val cursor: Int = -1
    val style: Style = Style()
    val holdKeyboard: Boolean = false

    /**
     * Handed back unchanged with every value the input reports.
     */
    val data: String? = null

    class PlaceholderStyle {
        val color: String = "#999999"
        val fontSize: Float = 16f
    }
}
