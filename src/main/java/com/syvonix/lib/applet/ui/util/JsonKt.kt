/*
 * True only when the object has every key; passing no keys gives true.
 */
package com.syvonix.lib.applet.ui.util

import org.json.JSONObject

fun JSONObject.hasAllKeys(vararg keys: String): Boolean = keys.all { has(it) }
