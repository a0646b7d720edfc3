package com.syvonix.lib.applet.utils

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The one OkHttpClient the applet APIs share (and derive their own clients from), so they share
 * its connection pool and threads.
 */
object OkHttpUtil {

    /**
     * Built on first use.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun getInstance(): OkHttpClient = client

    @JvmStatic
    fun newCall(request: Request): Call = client.newCall(request)

    @JvmStatic
    fun enqueue(request: Request, callback: Callback) {
        newCall(request).enqueue(callback)
    }

    /**
     * Every key of a JSON object (such as request headers) with its value as text; null gives an
     * empty map.
     */
    @JvmStatic
    fun parseJsonToMap(json: JSONObject?): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        // Keys keep the object's iteration order, and numbers and booleans become their text.
        json?.keys()?.forEach { key -> map[key] = json.optString(key) }
        return map
    }
}
