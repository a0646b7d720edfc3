package com.syvonix.lib.applet.model

/**
 * A keyboard accessory bar of one input (insert/update/removeKeyboardAccessory).
 */
data class KeyboardAccessoryParams(
    val inputId: Long = -1,
    val id: String? = null,
    val style: KeyboardAccessoryStyle? = null
)
