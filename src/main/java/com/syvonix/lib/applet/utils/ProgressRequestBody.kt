/*
 * Wraps a request body so that each write through it is counted and reported to the listener while
 * OkHttp sends the body.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/**
 * Tells the listener how much of the body has been sent.
 */
class ProgressRequestBody(
    private val body: RequestBody,
    private val listener: ProgressListener
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // The length is read once; when it is -1 (unknown), done is never true.
        val contentLength = contentLength()
        val countingSink = object : ForwardingSink(sink) {
            private var bytesWritten = 0L

            override fun write(source: Buffer, byteCount: Long) {
                // Bytes are counted only after the write has gone through, so a write that throws
                // is not counted.
                super.write(source, byteCount)
                bytesWritten += byteCount
                listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength)
            }
        }
        val bufferedSink = Okio.buffer(countingSink)
        body.writeTo(bufferedSink)
        // Without this flush, the bytes still held in bufferedSink would never reach countingSink,
        // so the last chunk would be neither sent nor reported.
        bufferedSink.flush()
    }
}
