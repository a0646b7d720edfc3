/*
 * A request with no body, or without that header, passes through untouched; otherwise its body is
 * swapped for a wrapper that keeps the method and content type and streams the original bytes
 * through a gzip sink as OkHttp writes them.
 */
package com.syvonix.lib.applet.http

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

/**
 * Compresses the body of a request that declares "Content-Encoding: gzip".
 */
class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body()
        if (body == null || request.header("Content-Encoding") != "gzip") {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().method(request.method(), gzip(body)).build())
    }

    private fun gzip(body: RequestBody): RequestBody = object : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        // Unknown until compressed, so the body goes chunked.
        override fun contentLength(): Long = -1

        override fun writeTo(sink: BufferedSink) {
            val gzipSink = Okio.buffer(GzipSink(sink))
            body.writeTo(gzipSink)
            // Closing finishes the gzip stream with its trailer; without it the server would
            // receive a truncated body.
            gzipSink.close()
        }
    }
}
