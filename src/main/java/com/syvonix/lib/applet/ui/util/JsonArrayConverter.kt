/*
 * Conversions that tolerate null: they fall back to an empty array, null or 0 rather than
 * throwing.
 */
package com.syvonix.lib.applet.ui.util

import com.google.gson.JsonElement
import org.json.JSONArray
import org.json.JSONObject

object JsonArrayConverter {

    /**
     * A view id list such as "[1,2]"; null or malformed text gives an empty array.
     */
    @JvmStatic
    fun toIntArray(json: String?): IntArray {
        if (json.isNullOrBlank()) {
            return IntArray(0)
        }
        return try {
            val array = JSONArray(json)
            // Entries that are not numbers become 0, so "[1,\"a\"]" gives [1, 0].
            IntArray(array.length()) { array.optInt(it) }
        } catch (e: Exception) {
            IntArray(0)
        }
    }

    @JvmStatic
    fun toStringList(array: JSONArray?): List<String>? {
        array ?: return null
        // Non-string entries come back as their text, e.g. 5 gives "5".
        return (0 until array.length()).map { array.optString(it) }
    }

    @JvmStatic
    fun getInt(array: JSONArray, index: Int): Int = array.optInt(index)

    @JvmStatic
    fun isEmpty(json: JSONObject?): Boolean = json == null || json.length() == 0

    @JvmStatic
    fun isEmptyJson(json: JsonElement?): Boolean {
        if (json == null || json.isJsonNull) {
            return true
        }
        return when {
            // A primitive counts as empty only when its text is "", so 0 and false are not empty.
            json.isJsonObject -> json.asJsonObject.size() == 0
            json.isJsonArray -> json.asJsonArray.size() == 0
            else -> json.asString.isEmpty()
        }
    }
}
