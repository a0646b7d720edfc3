package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.utils.AsyncUtils
import java.nio.ByteBuffer

/**
 * Transcodes a video package to H.264 in an MP4: frames are decoded, scaled (libyuv), thinned to
 * the frame rate and encoded again; the audio track is copied as it is.
 */
object VideoPackageProcessor {

    private const val TIMEOUT_US = 10_000L
    private const val MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC

    fun process(context: Context, videoPackage: VideoPackage): AsyncUtils<VideoPackage> =
        AsyncUtils.init {
            transcode(videoPackage)
            videoPackage
        }

    private fun transcode(pkg: VideoPackage) {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            pkg.setDataSource(extractor)
            val videoTrack = findTrack(extractor, "video/") ?: throw IllegalArgumentException("No video track")
            val audioTrack = findTrack(extractor, "audio/")
            val srcFormat = extractor.getTrackFormat(videoTrack)
            val srcWidth = srcFormat.getInteger(MediaFormat.KEY_WIDTH)
            val srcHeight = srcFormat.getInteger(MediaFormat.KEY_HEIGHT)
            val scale = if (pkg.architecture > 0) pkg.architecture.coerceAtMost(1f) else 1f
            val width = ((srcWidth * scale).toInt() / 2 * 2).coerceAtLeast(2)
            val height = ((srcHeight * scale).toInt() / 2 * 2).coerceAtLeast(2)
            val srcFrameRate = srcFormat.optInteger(MediaFormat.KEY_FRAME_RATE) ?: 30
            val frameRate = if (pkg.frameRate > 0) pkg.frameRate.coerceAtMost(srcFrameRate) else srcFrameRate
            val bitrate = if (pkg.bitrate > 0) pkg.bitrate else srcFormat.optInteger(MediaFormat.KEY_BIT_RATE)
                ?: (width * height * frameRate / 10)

            muxer = MediaMuxer(pkg.dstFile().absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            srcFormat.optInteger("rotation-degrees")?.let { muxer.setOrientationHint(it) }
            val audioOut = audioTrack?.let { muxer.addTrack(extractor.getTrackFormat(it)) }

            decoder = MediaCodec.createDecoderByType(srcFormat.getString(MediaFormat.KEY_MIME)!!).apply {
                srcFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                configure(srcFormat, null, null, 0)
                start()
            }
            encoder = MediaCodec.createEncoderByType(MIME_AVC).apply {
                val format = MediaFormat.createVideoFormat(MIME_AVC, width, height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            extractor.selectTrack(videoTrack)
            val videoOut = transcodeVideo(extractor, decoder, encoder, muxer, srcWidth, srcHeight, width, height, frameRate)
            if (audioTrack != null && audioOut != null && videoOut) {
                extractor.unselectTrack(videoTrack)
                extractor.selectTrack(audioTrack)
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                copySamples(extractor, muxer, audioOut)
            }
            muxer.stop()
        } finally {
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { muxer?.release() }
            extractor.release()
        }
    }

    /**
     * Returns whether the muxer was started (it starts once the encoder's format is known).
     */
    private fun transcodeVideo(
        extractor: MediaExtractor, decoder: MediaCodec, encoder: MediaCodec, muxer: MediaMuxer,
        srcWidth: Int, srcHeight: Int, width: Int, height: Int, frameRate: Int
    ): Boolean {
        val info = MediaCodec.BufferInfo()
        val frameIntervalUs = 1_000_000L / frameRate
        var nextFrameUs = 0L
        var inputDone = false
        var decoderDone = false
        var encoderDone = false
        var muxerTrack = -1
        while (!encoderDone) {
            if (Thread.interrupted()) throw InterruptedException()
            if (!inputDone) {
                val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            if (!decoderDone) {
                val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index >= 0) {
                    val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    if (info.size > 0 && info.presentationTimeUs >= nextFrameUs) {
                        nextFrameUs = info.presentationTimeUs + frameIntervalUs
                        val frame = decoder.getOutputImage(index)!!.use { readI420(it) }
                        val scaled = if (srcWidth == width && srcHeight == height) frame else {
                            ByteArray(width * height * 3 / 2).also {
                                YuvUtil.yuvScaleI420(frame, srcWidth, srcHeight, it, width, height, 2)
                            }
                        }
                        queueFrame(encoder, scaled, width, height, info.presentationTimeUs)
                    }
                    decoder.releaseOutputBuffer(index, false)
                    if (end) {
                        queueEndOfStream(encoder)
                        decoderDone = true
                    }
                }
            }
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxerTrack = muxer.addTrack(encoder.outputFormat)
                muxer.start()
            } else if (index >= 0) {
                val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                if (info.size > 0 && !isConfig && muxerTrack >= 0) {
                    muxer.writeSampleData(muxerTrack, encoder.getOutputBuffer(index)!!, info)
                }
                encoder.releaseOutputBuffer(index, false)
                encoderDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
            }
        }
        return muxerTrack >= 0
    }

    private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int) {
        val buffer = ByteBuffer.allocate(1024 * 1024)
        val info = MediaCodec.BufferInfo()
        while (true) {
            if (Thread.interrupted()) throw InterruptedException()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }

    private fun queueFrame(encoder: MediaCodec, i420: ByteArray, width: Int, height: Int, timeUs: Long) {
        var index: Int
        do {
            if (Thread.interrupted()) throw InterruptedException()
            index = encoder.dequeueInputBuffer(TIMEOUT_US)
        } while (index < 0)
        writeI420(encoder.getInputImage(index)!!, i420, width, height)
        encoder.queueInputBuffer(index, 0, width * height * 3 / 2, timeUs, 0)
    }

    private fun queueEndOfStream(encoder: MediaCodec) {
        var index: Int
        do {
            index = encoder.dequeueInputBuffer(TIMEOUT_US)
        } while (index < 0)
        encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    /**
     * The image's Y, U and V planes, whatever their strides, as packed I420.
     */
    private fun readI420(image: Image): ByteArray {
        require(image.format == ImageFormat.YUV_420_888) { "Unsupported frame format ${image.format}" }
        val width = image.width / 2 * 2
        val height = image.height / 2 * 2
        val out = ByteArray(width * height * 3 / 2)
        var offset = 0
        image.planes.forEachIndexed { i, plane ->
            val w = if (i == 0) width else width / 2
            val h = if (i == 0) height else height / 2
            val buffer = plane.buffer
            for (row in 0 until h) {
                for (col in 0 until w) {
                    out[offset++] = buffer.get(row * plane.rowStride + col * plane.pixelStride)
                }
            }
        }
        return out
    }

    private fun writeI420(image: Image, i420: ByteArray, width: Int, height: Int) {
        var offset = 0
        image.planes.forEachIndexed { i, plane ->
            val w = if (i == 0) width else width / 2
            val h = if (i == 0) height else height / 2
            val buffer = plane.buffer
            for (row in 0 until h) {
                for (col in 0 until w) {
                    buffer.put(row * plane.rowStride + col * plane.pixelStride, i420[offset++])
                }
            }
        }
    }

    private fun findTrack(extractor: MediaExtractor, prefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
        }

    private fun MediaFormat.optInteger(key: String): Int? = if (containsKey(key)) getInteger(key) else null
}
