package com.syvonix.lib.applet.model

/**
 * Keyboard options as received; type and confirmType are free strings, not checked here.
 * Every field has a default, so Gson builds it through the no-argument constructor and the
 * ShowParams defaults apply to fields the request leaves out.
 */
data class ShowKeyboardParams(
    val confirmHold: Boolean = false,
    val confirmType: String = "done",
    val password: Boolean = false,
    val type: String = "text"
) : ShowParams()
