/*
 * Derives a client whose network interceptor swaps each response body for one that reports the
 * bytes read. Progress is reported on whatever thread reads the body, while it is consumed, not
 * when the response arrives.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

object ProgressCallUtil {

    /**
     * A client derived from client whose response bodies tell the listener how much was read.
     */
    @JvmStatic
    fun withProgress(client: OkHttpClient, listener: ProgressListener): OkHttpClient {
        return client.newBuilder()
            .addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                // A response with no body passes through unchanged.
                val body = response.body() ?: return@addNetworkInterceptor response
                response.newBuilder().body(ProgressResponseBody(body, listener)).build()
            }
            .build()
    }

    private class ProgressResponseBody(
        private val body: ResponseBody,
        private val listener: ProgressListener
    ) : ResponseBody() {

        /**
         * lazy makes sure the counting source is built once, so repeated source() calls share one
         * running total.
         */
        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                private var totalBytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // read returns -1 at the end; the listener then hears done=true with the final
                    // total, which is not increased.
                    val done = bytesRead == -1L
                    if (!done) {
                        totalBytesRead += bytesRead
                    }
                    // contentLength is -1 when the server sends no length, so the listener can't
                    // work out a percentage.
                    listener.onProgress(totalBytesRead, body.contentLength(), done)
                    return bytesRead
                }
            })
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
