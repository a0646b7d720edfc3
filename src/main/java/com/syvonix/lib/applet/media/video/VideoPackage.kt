package com.syvonix.lib.applet.media.video

import android.content.Context
import android.media.MediaExtractor
import android.net.Uri
import java.io.File

/**
 * A video to transcode and the settings to apply: bitrate in bps, frame rate and a scale
 * ("architecture") for both sides; a value not above 0 keeps the source's.
 */
class VideoPackage private constructor(builder: Builder) {

    private val path = builder.path
    private val uri = builder.uri
    private val context = builder.context
    val bitrate = builder.bitrate
    val frameRate = builder.frameRate
    val architecture = builder.architecture
    private val dstPath = checkNotNull(builder.dstPath) { "No destination" }

    fun dstFile(): File = File(dstPath)

    internal fun setDataSource(extractor: MediaExtractor) {
        if (uri != null) {
            extractor.setDataSource(checkNotNull(context), uri, null)
        } else {
            extractor.setDataSource(checkNotNull(path))
        }
    }

    class Builder internal constructor(internal val path: String?, internal val uri: Uri?, internal val context: Context?) {
        internal var bitrate = -1
        internal var frameRate = -1
        internal var architecture = 1f
        internal var dstPath: String? = null

        fun bitrate(bitrate: Int) = apply { this.bitrate = bitrate }

        fun frameRate(frameRate: Int) = apply { this.frameRate = frameRate }

        fun architecture(scale: Float) = apply { this.architecture = scale }

        fun dstPath(dstPath: String) = apply { this.dstPath = dstPath }

        fun build() = VideoPackage(this)
    }

    companion object {

        /**
         * Keeps the source's bitrate, frame rate and size unless set.
         */
        fun newBuilder(src: String) = Builder(src, null, null)

        /**
         * The usual compression: 1 Mbps at 25 fps, full size.
         */
        fun newDefaultBuilder(src: String) = Builder(src, null, null).applyDefaults()

        fun fromPath(path: String, dst: String) = newDefaultBuilder(path).dstPath(dst).build()

        fun fromUri(context: Context, uri: Uri, dst: String) =
            Builder(null, uri, context.applicationContext).applyDefaults().dstPath(dst).build()

        private fun Builder.applyDefaults() = bitrate(1_000_000).frameRate(25)
    }
}
