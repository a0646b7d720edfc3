/*
 * Feeds items of type D into a MediaCodec encoder on the handler thread and drains the encoded
 * output on a second thread into a muxer track. Subclasses supply the codec, its formats, the raw
 * bytes, timestamps and the track writer. startEncoding configures and starts the codec and then
 * launches the drain thread, while stopEncoding raises the stop flag and releases the codec.
 * Samples are written only while the manager reports recording, and their timestamps are shifted
 * so the first written sample lands at zero.
 */
package com.syvonix.lib.applet.media.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock

abstract class AbsAvEncoder<D>(
        private val avManager: AvEncoderManager,
        name: String
) : EncoderThread<D>(name) {

    companion object {
        private val TAG = AbsAvEncoder::class.java.simpleName
    }

    /**
     * Set in startEncoding and cleared in stopEncoding; both the handler thread and the drain
     * thread use it.
     */
    private var codec: MediaCodec? = null
    private var trackWriter: AvEncoderManager.TrackWriter? = null
    /**
     * Written by the handler thread in stopEncoding and read by the drain thread's loops, hence
     * volatile.
     */
    @Volatile
    private var stopped = false
    /**
     * Presentation time of the first written sample, subtracted from every later one; zero means
     * it has not been captured yet.
     */
    private var startTimeUs = 0L

    override fun onData(data: D) {
        if (codec != null) {
            val bytes = getBytes(data)
            // A zero timeout means no waiting, so when no input buffer is free the item is simply
            // dropped.
            val inputIndex = codec!!.dequeueInputBuffer(0L)
            if (inputIndex < 0) {
                return
            }

            val buffer = codec!!.getInputBuffer(inputIndex) ?: return
            buffer.clear()
            buffer.put(bytes)
            val presentationUS = getPresentationTimeUs(data)
            // When the subclass reports remaining data, an empty buffer flagged end-of-stream is
            // queued instead of the copied bytes.
            if (hasRemaining(data)) {
                codec!!.queueInputBuffer(inputIndex, 0, 0,
                        presentationUS, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            } else {
                codec!!.queueInputBuffer(inputIndex, 0, bytes.size, presentationUS, 0)
            }
        }
    }

    abstract fun getBytes(data: D): ByteArray

    abstract fun hasRemaining(data: D): Boolean

    abstract fun getPresentationTimeUs(data: D): Long

    abstract fun getHandler(): MediaCodec

    abstract fun createMediaFormat(): MediaFormat

    open fun createSpareMediaFormat(): MediaFormat? {
        return null
    }

    abstract fun createTrackWriter(avManager: AvEncoderManager, outputFormat: MediaFormat): AvEncoderManager.TrackWriter

    /**
     * Polls with a zero timeout in a loop until stopped, so the thread never blocks inside the
     * codec.
     */
    private fun startOutputThread() {
        val outputThread = Thread {
            val bufferInfo = MediaCodec.BufferInfo()
            while (!stopped) {
                var index = 0
                try {
                    index = codec!!.dequeueOutputBuffer(bufferInfo, 0L)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    continue
                }

                // The first format change supplies the real output format, which the manager needs
                // to add the muxer track; later changes keep the existing writer.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (trackWriter == null) {
                        trackWriter = createTrackWriter(avManager, codec!!.outputFormat)
                    }
                    continue
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue
                }

                // Drains consecutive ready buffers; while the muxer has not started, it sleeps 10
                // ms per pass and keeps holding the buffer index.
                while (index >= 0 && !stopped) {
                    if (avManager.isRecording == false) {
                        SystemClock.sleep(10)
                        continue
                    }
                    // Config buffers get size zero, so no config bytes are written as sample data.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        bufferInfo.size = 0
                    }
                    // Leaves the inner loop without releasing the buffer; the outer loop keeps
                    // polling until stopped.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break
                    }


                    try {
                        val data = codec!!.outputBuffers[index]
                        data.position(bufferInfo.offset)
                        data.limit(bufferInfo.offset + bufferInfo.size)
                        // Example: the first sample at 1,500,000 µs sets the base, so a later
                        // sample at 1,533,333 µs is written at 33,333 µs.
                        if (startTimeUs == 0L) {
                            startTimeUs = bufferInfo.presentationTimeUs
                        }
                        bufferInfo.presentationTimeUs -= startTimeUs
                        trackWriter!!.writeSample(data, bufferInfo)

                        codec!!.releaseOutputBuffer(index, false)

                        // A negative status here ends the inner loop, and the outer loop handles
                        // it on its next pass.
                        index = codec!!.dequeueOutputBuffer(bufferInfo, 0L)
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                        break
                    }

                }
            }
        }
        outputThread.name = name + "-data-waiter"
        outputThread.start()
    }

    override fun startEncoding() {
        // If configuring with the main format throws, a fresh codec from getHandler is configured
        // with the spare format; with no spare format, the IllegalStateException reaches the
        // caller.
        val format = createMediaFormat()
        try {
            codec = getHandler().apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }
        } catch (throwable: Throwable) {
            codec = getHandler().apply {
                val spareMediaFormat = createSpareMediaFormat()
                if (spareMediaFormat != null) {
                    configure(spareMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                } else {
                    throw IllegalStateException("No media format created by onCreateMediaFormat nor onCreateSpareMediaFormat")
                }
            }
        }
        codec?.start()
        startOutputThread()
    }

    override fun stopEncoding() {
        // Raised first so the drain thread leaves its loops as the codec is torn down.
        stopped = true
        if (codec != null) {
            codec?.flush()
            codec?.stop()
            codec?.release()
        }
        codec = null
        trackWriter = null
        startTimeUs = 0L
    }
}
