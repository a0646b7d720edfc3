/*
 * The contract for a media engine that an IPlayer wraps. It covers the data source, the surface,
 * preparation, transport, position and duration, volume and audio setup, speed, and buffering and
 * network figures. Work that finishes later is reported through the single playerListener.
 * FinPlayer sets that listener when it creates an engine and clears it before releasing the
 * engine.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.view.Surface
import android.view.SurfaceHolder

/**
 * A media player engine behind an IPlayer; it reports through playerListener.
 */
abstract class AbsFinMediaPlayer {

    interface Listener {
        fun onPrepared(player: AbsFinMediaPlayer)

        fun onCompletion(player: AbsFinMediaPlayer)

        fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int)

        fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int)

        fun onSeekComplete(player: AbsFinMediaPlayer)

        fun onVideoSizeChanged(width: Int, height: Int)

        /**
         * The defaults let a caller report a failure without platform codes. FinPlayer does this
         * for an empty src, which yields what and extra of -1 and a text message.
         */
        fun onError(player: AbsFinMediaPlayer, what: Int = -1, extra: Int = -1, message: String? = null)
    }

    /**
     * The engine holds a single listener, so assigning a new one replaces the old. When it is
     * null, events have nowhere to go.
     */
    var playerListener: Listener? = null

    abstract fun setOptions()

    abstract fun setDisplay(holder: SurfaceHolder?)

    abstract fun setSurface(surface: Surface?)

    abstract fun setDataSource(context: Context, path: String?, headers: MutableMap<String, String>?)

    abstract fun setDataSource(fd: AssetFileDescriptor?)

    abstract fun prepare()

    abstract fun prepareAsync()

    abstract fun start()

    abstract fun pause()

    abstract fun stop()

    abstract fun reset()

    abstract fun release()

    /**
     * seekTo takes a Long, while the position getters return Int. FinPlayer widens its Int
     * position before the call.
     */
    abstract fun seekTo(time: Long)

    abstract fun getCurrentPosition(): Int

    abstract fun getDuration(): Int

    abstract fun getVideoWidth(): Int

    abstract fun getVideoHeight(): Int

    abstract fun isLooping(): Boolean

    abstract fun setLooping(isLooping: Boolean)

    abstract fun isPlaying(): Boolean

    /**
     * FinPlayer passes the same value for v1 and v2, either 0 or 1.
     */
    abstract fun setVolume(v1: Float, v2: Float)

    abstract fun setAudioStreamType(streamType: Int)

    abstract fun setAudioAttributes(attributes: AudioAttributes)

    abstract fun getSpeed(): Float

    abstract fun setSpeed(speed: Float)

    abstract fun getTag(): String?

    abstract fun getBufferedPercentage(): Int

    abstract fun getTcpSpeed(): Long
}
