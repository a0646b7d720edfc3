package com.syvonix.lib.applet.http

import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Traces each network request an applet makes (request, download, upload, WebSocket) with its
 * status and duration.
 */
class HttpInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Wall-clock time; the logged span ends when the response headers arrive, before the body
        // is read.
        val start = System.currentTimeMillis()
        FinAppTrace.d(TAG, "--> ${request.method()} ${request.url()}")
        // An exception from the chain propagates, and then no closing line is logged.
        val response = chain.proceed(request)
        FinAppTrace.d(TAG, "<-- ${response.code()} ${request.url()} (${System.currentTimeMillis() - start}ms)")
        return response
    }

    companion object {
        private const val TAG = "HttpInterceptor"
    }
}
