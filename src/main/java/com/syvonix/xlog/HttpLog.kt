package com.syvonix.xlog

import retrofit2.Call
import retrofit2.Response

/**
 * Logs a store request as the curl command that repeats it.
 */
fun Call<*>.logXIdAndCurl(appId: String?) {
    val request = request()
    val headers = request.headers().names().joinToString(" ") {
        // Header names match without regard to case, so "cookie" is masked too. Every other value
        // is printed as it is.
        val value = if (SECRET_HEADERS.any { h -> h.equals(it, ignoreCase = true) }) "***" else request.header(it)
        "-H '$it: $value'"
    }
    FLog.d("XLogger", "[$appId] curl -X ${request.method()} $headers '${request.url()}'")
}

private val SECRET_HEADERS = listOf("Authorization", "Proxy-Authorization", "Cookie")

/**
 * Logs the answer to a store request with the request id the server gave it.
 */
fun Response<*>.logXId(appId: String?, url: String) {
    // Prints "null" when the server sent no X-Request-Id.
    FLog.d("XLogger", "[$appId] $url -> ${code()} x-request-id=${headers()["X-Request-Id"]}")
}
