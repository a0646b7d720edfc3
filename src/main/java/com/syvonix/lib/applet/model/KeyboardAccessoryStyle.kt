package com.syvonix.lib.applet.model

/**
 * Height in dp.
 */
data class KeyboardAccessoryStyle(val height: Float? = null)
