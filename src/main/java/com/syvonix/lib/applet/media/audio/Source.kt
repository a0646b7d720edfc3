package com.syvonix.lib.applet.media.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Records 44.1 kHz mono 16-bit PCM from the microphone on its own thread and hands each buffer to
 * the listener in chunks of at most 4096 bytes. Needs the RECORD_AUDIO permission.
 */
class Source {

    interface PcmListener {
        fun onPcmData(bytes: ByteArray?, size: Int)
    }

    private var listener: PcmListener? = null
    @Volatile
    private var running = false
    private var thread: Thread? = null

    fun setPcmListener(listener: PcmListener?) {
        this.listener = listener
    }

    fun start() {
        if (running) return
        // getMinBufferSize returns a negative error code on unsupported formats; coercing keeps
        // the buffer at least 4096 bytes.
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING).coerceAtLeast(4096)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        // Set before the thread starts, so a stop right after start still ends the loop.
        running = true
        thread = Thread {
            record.startRecording()
            val buffer = ByteArray(CHUNK_SIZE)
            while (running) {
                val read = record.read(buffer, 0, buffer.size)
                // Each chunk goes out exactly full: a longer array would mark the end of the stream.
                if (read > 0) listener?.onPcmData(buffer.copyOf(read), read)
            }
            // The recorder is stopped and released on the recording thread, after the loop.
            record.stop()
            record.release()
        }.apply {
            name = "pcm-source"
            start()
        }
    }

    fun stop() {
        running = false
        val old = thread
        thread = null
        // Joining from the recording thread itself, for example from the listener, would wait
        // forever.
        if (old !== Thread.currentThread()) old?.join()
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val CHUNK_SIZE = 4096
    }
}
