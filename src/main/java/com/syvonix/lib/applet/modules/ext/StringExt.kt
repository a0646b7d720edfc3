package com.syvonix.lib.applet.modules.ext

import org.json.JSONException
import org.json.JSONObject

/**
 * The page file of a route: the query is dropped and ".html" added when missing, so "pages/a?x=1"
 * gives "pages/a.html".
 */
fun String.getHtmlPath(): String {
    // Only the part before the first '?' counts, so "pages/a.html?x=1" gives "pages/a.html" and no
    // second suffix is added.
    val path = substringBefore('?')
    return if (path.endsWith(".html")) path else "$path.html"
}

/**
 * True for a string with at least one character; false for null or empty.
 */
fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/**
 * The string under key in a JSON object text, or defaultValue when the text is not an object or
 * has no such key.
 */
fun optJsonString(json: String?, key: String, defaultValue: String): String {
    // Null or empty text gives defaultValue without any parsing.
    if (json.isNullOrEmpty()) {
        return defaultValue
    }
    return try {
        JSONObject(json).optString(key, defaultValue)
    } catch (e: JSONException) {
        defaultValue
    }
}
