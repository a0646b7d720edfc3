package com.syvonix.lib.applet.ui.util

import org.json.JSONArray

/**
 * One channel of a colour sent as [r, g, b, a], each 0..255; a missing entry gives 0.
 */
fun JSONArray.colorComponentAt(index: Int): Int = optInt(index).coerceIn(0, 255)
