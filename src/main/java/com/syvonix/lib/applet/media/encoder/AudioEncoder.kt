/*
 * Encodes mono 16-bit PCM at 44.1 kHz into AAC-LC at 64 kbit/s. It turns AudioFrame chunks into
 * codec input and derives timestamps by counting bytes, and its output goes to the manager's audio
 * track.
 */
package com.syvonix.lib.applet.media.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

class AudioEncoder(avManager: AvEncoderManager)
    : AbsAvEncoder<AudioEncoder.AudioFrame>(avManager, "video-encoder") {

    companion object {
        private val TAG = AudioEncoder::class.java.simpleName
    }

    private val sampleRate = 44100
    private val channelCount = 1
    private val bitRate = 64000
    /**
     * Running total of queued audio in microseconds; reset in stopEncoding so the next recording
     * starts again from zero.
     */
    private var presentationUs = 0L

    override fun getBytes(data: AudioFrame): ByteArray {
        // Returns the array unchanged when every byte is valid; otherwise it copies the first size
        // bytes.
        return if (data.bytes.size == data.size) {
            data.bytes
        } else {
            ByteArray(data.size).apply {
                System.arraycopy(data.bytes, 0, this, 0, data.size)
            }
        }
    }

    override fun hasRemaining(data: AudioFrame): Boolean {
        return data.bytes.size > data.size
    }

    override fun getPresentationTimeUs(data: AudioFrame) : Long {
        //input: 16 bits
        val bitDepth = 16
        // At 44100 × 1 × 16 / 8 = 88,200 bytes per second, a 4096-byte chunk adds 4096 / 88200 ×
        // 1,000,000 ≈ 46,439 µs, so the returned value marks the end of this chunk.
        presentationUs += (1.0 * data.size / (sampleRate * channelCount * bitDepth / 8 ) * 1000_000L).toLong()
        return presentationUs
    }

    override fun getHandler(): MediaCodec {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    }

    override fun createMediaFormat(): MediaFormat {
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount)
                .apply {
                    setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
                    setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
                }
    }

    override fun stopEncoding() {
        super.stopEncoding()
        presentationUs = 0L
    }

    override fun createTrackWriter(
        avManager: AvEncoderManager,
        outputFormat: MediaFormat
    ): AvEncoderManager.TrackWriter {
        // addAudioTrack returns null when the manager has no muxer, and this line then throws on
        // the drain thread.
        return avManager.addAudioTrack(outputFormat)!!
    }

    /**
     * Holds size valid bytes at the start of bytes; the init block rejects a size larger than the
     * array.
     */
    class AudioFrame(val size: Int, val bytes: ByteArray) {
        init {
            if (size > bytes.size) {
                throw IllegalArgumentException("size can not be larger than bytes.size")
            }
        }
    }
}
