/*
 * Holds the keyboard display settings, as a ShowParams subtype with four values.
 */
package com.syvonix.lib.applet.model

data class ShowKeyboardParams(
    val confirmHold: Boolean,
    val confirmType: String,
    val password: Boolean,
    val type: String
) : ShowParams()
