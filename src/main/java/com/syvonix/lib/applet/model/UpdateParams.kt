package com.syvonix.lib.applet.model

/**
 * Changes to a shown input; a field left out keeps its value.
 */
open class UpdateParams {
    /**
     * inputId names the shown input to change. All fields default to null, meaning no change.
     */
    val inputId: Long? = null
    val adjustPosition: Boolean? = null
    val placeholderStyle: ShowParams.PlaceholderStyle? = null
    val holdKeyboard: Boolean? = null
    val style: Style? = null
    val value: String? = null
    val cursor: Int? = null
}
