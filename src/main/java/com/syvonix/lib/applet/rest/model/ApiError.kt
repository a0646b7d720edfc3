package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.google.gson.Gson

/**
 * A failed store request: the server's error body ({error, errorMsg, errorCode}) or one the SDK
 * makes, with the HTTP status when there was a response. Keys missing from a body stay "".
 */
class ApiError(var error: String = "", var errorMsg: String = "") {
    var errorCode: String? = null
    /**
     * 0 when there was no HTTP response.
     */
    var httpStatusCode: Int = 0

    /**
     * The short error as a dialog title, or "" when it only repeats the message.
     */
    fun getErrorTitle(context: Context): String = if (error == errorMsg) "" else error

    companion object {
        /**
         * error and errorMsg are equal here, so getErrorTitle gives "".
         */
        @JvmStatic
        fun withError(error: String) = ApiError(error, error)
    }
}

/**
 * Reads a store error body; null when it is empty or not JSON.
 */
fun getResponseError(json: String?): ApiError? {
    if (json.isNullOrBlank()) {
        return null
    }
    return try {
        Gson().fromJson(json, ApiError::class.java)
    } catch (e: Exception) {
        null
    }
}

/**
 * Without this name, the extension and the top-level function would both compile to
 * getResponseError(String) in one JVM class.
 */
@JvmName("parseResponseError")
fun String?.getResponseError(): ApiError? = getResponseError(this)
