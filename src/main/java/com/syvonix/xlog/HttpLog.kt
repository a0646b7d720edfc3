package com.syvonix.xlog

import retrofit2.Call
import retrofit2.Response

/**
 * Logs a store request as the curl command that repeats it.
 */
fun Call<*>.logXIdAndCurl(appId: String?) {
    val request = request()
    val headers = request.headers().names().joinToString(" ") { "-H '$it: ${request.header(it)}'" }
    FLog.d("XLogger", "[$appId] curl -X ${request.method()} $headers '${request.url()}'")
}

/**
 * Logs the answer to a store request with the request id the server gave it.
 */
fun Response<*>.logXId(appId: String?, url: String) {
    FLog.d("XLogger", "[$appId] $url -> ${code()} x-request-id=${headers()["X-Request-Id"]}")
}
