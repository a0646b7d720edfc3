/*
 * Runs one recording. It opens an MP4 MediaMuxer and starts an AAC encoder fed from a PCM Source
 * and a video encoder fed with camera NV21 frames through yuvSink. Each encoder adds its track
 * once its codec reports an output format, and the muxer starts only after both tracks exist.
 * isRecording turns true at that moment, which also lets the encoders' drain threads write
 * samples. stop asks both encoders to stop asynchronously, and the completion callback that finds
 * the other encoder already cleared stops and releases the muxer, then reports the path or the
 * error.
 */
package com.syvonix.lib.applet.media.encoder

import android.content.Context
import android.graphics.ImageFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.audio.Source
import com.syvonix.lib.applet.media.transform.TransformChain
import com.syvonix.lib.applet.media.transform.YuvFrame
import java.nio.ByteBuffer

class AvEncoderManager(context: Context) {

    companion object {
        private val TAG = AvEncoderManager::class.java.simpleName
    }

    /**
     * Read by the encoders' drain threads, hence volatile; true only from muxer start until stop.
     */
    @Volatile
    var isRecording: Boolean = false
        private set

    private var muxer: MediaMuxer? = null
    private var audioEncoder: AudioEncoder? = null
    private var videoEncoder: VideoEncoder? = null
    /**
     * -1 means the track has not been added yet; tracksReady checks that both are non-negative.
     */
    @Volatile private var videoTrackIndex = -1
    @Volatile private var audioTrackIndex = -1
    private var videoTrack: TrackWriter? = null
    private var audioTrack: TrackWriter? = null
    private var source: Source? = null
    private var outputPath: String? = null

    /**
     * Null buffers are skipped; each chunk is wrapped with its valid length.
     */
    private val pcmListener = object : Source.PcmListener {
        override fun onPcmData(bytes: ByteArray?, size: Int) {
            if (bytes != null) {
                audioEncoder?.enqueue(AudioEncoder.AudioFrame(size, bytes))
            }
        }
    }

    /**
     * Only the frame bytes are forwarded; the video encoder was sized by start's width and height.
     */
    val yuvSink = object : YuvFrameSink() {
        override fun onYuvFrame(yuvFrame: YuvFrame) {
            videoEncoder?.enqueue(yuvFrame.bytes)
        }
    }

    /**
     * The muxer must exist before the encoders start, because their track callbacks return null
     * without it; isRecording stays false until both tracks are added.
     */
    fun start(output: String, width: Int, height: Int) {
        outputPath = output
        muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        audioEncoder = AudioEncoder(this)
        audioEncoder!!.startAsync()
        videoEncoder = VideoEncoder(this, width, height)
        videoEncoder!!.startAsync()
        source = Source().apply {
            setPcmListener(pcmListener)
        }
        source!!.start()
    }

    fun stop(onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        // Fails if the muxer never started, for example when only one track was added.
        if (!isRecording) {
            onError(IllegalStateException("Not recording"))
            return
        }
        audioTrack = null
        videoTrack = null
        source?.stop()
        source = null
        videoEncoder?.stopAsync {
            videoEncoder = null
            if (audioEncoder == null) {
                muxerStop(onSuccess, onError)
            }
        }
        audioEncoder?.stopAsync {
            audioEncoder = null
            if (videoEncoder == null) {
                muxerStop(onSuccess, onError)
            }
        }
        // Cleared right away so the drain threads pause instead of writing while the encoders shut
        // down.
        isRecording = false
    }

    private fun muxerStop(onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        // A local copy keeps the null check valid even if the field changes.
        val muxer = muxer
        if (muxer != null) {
            try {
                muxer.stop()
                muxer.release()

                onSuccess(outputPath!!)
            } catch (e: Throwable) {
                e.printStackTrace()
                onError(e)
            } finally {
                // Runs on success and failure alike, so the manager can start a new recording
                // afterwards.
                this.muxer = null
                isRecording = false
                outputPath = null
            }
        }
    }

    private fun startMuxer() {
        if (!tracksReady()) {
            return
        }
        muxer!!.start()
        isRecording = true
    }

    /**
     * The two drain threads call these methods concurrently; synchronizing them means only the
     * second caller sees both indices set and starts the muxer. Example: audio added first gets
     * index 0 and the muxer waits, then video gets 1 and the muxer starts.
     */
    @Synchronized
    fun addVideoTrack(videoFormat: MediaFormat): TrackWriter? {
        if (!hasMuxer()) {
            return null
        }
        videoTrackIndex = muxer!!.addTrack(videoFormat)
        startMuxer()
        videoTrack = TrackWriter(muxer!!, videoTrackIndex)
        return videoTrack
    }

    @Synchronized
    fun addAudioTrack(audioFormat: MediaFormat): TrackWriter? {
        if (!hasMuxer()) {
            return null
        }
        audioTrackIndex = muxer!!.addTrack(audioFormat)
        startMuxer()
        audioTrack = TrackWriter(muxer!!, audioTrackIndex)
        return audioTrack
    }

    private fun hasMuxer(): Boolean {
        return muxer != null
    }

    private fun tracksReady(): Boolean {
        return audioTrackIndex >= 0 && videoTrackIndex >= 0
    }

    /**
     * Ties one muxer to one track index, so encoders write samples without knowing their index.
     */
    class TrackWriter(private var muxer: MediaMuxer, private val trackIndex: Int) {

        fun writeSample(data: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            muxer.writeSampleData(trackIndex, data, bufferInfo)
        }
    }

    abstract class YuvFrameSink : CameraDevice.FrameCallback {

        abstract fun onYuvFrame(yuvFrame: YuvFrame)

        private var filter: TransformChain? = null

        /**
         * With a filter set, the transformed bytes and their possibly different size are used;
         * otherwise the camera frame passes through unchanged.
         */
        override fun onFrame(nv21Frame: ByteArray, frameSize: CameraDevice.Size) {
            val yuvFrame = if (filter != null) {
                val transformed = filter!!.process(nv21Frame, frameSize.width, frameSize.height)
                YuvFrame(transformed.bytes, transformed.width, transformed.height, ImageFormat.NV21)
            } else {
                YuvFrame(nv21Frame, frameSize.width, frameSize.height, ImageFormat.NV21)
            }
            onYuvFrame(yuvFrame)
        }

        fun setFilter(filter: TransformChain) {
            this.filter = filter
        }
    }
}
