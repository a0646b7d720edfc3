package com.syvonix.lib.applet.model

import org.json.JSONException
import org.json.JSONObject

/**
 * A call from applet JS: event name, JSON params and, for asynchronous calls, the callback id.
 */
class Event @JvmOverloads constructor(val name: String?, val params: String?, val callbackId: String? = null) {

    /**
     * The params as a JSON object; empty when they are missing or not an object.
     */
    val param: JSONObject by lazy {
        // Parsed once, on first use. Malformed JSON or a non-object yields an empty object rather
        // than an exception.
        try {
            JSONObject(params ?: "{}")
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}
