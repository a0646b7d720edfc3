/*
 * Defines what the page side can do with a video player: lifecycle commands, source and surface
 * setup, playback settings, host pause and resume, and getters for state, position, size and
 * buffering. Each event has its own nested listener type. The addPlayerListener overloads with
 * default bodies forward each listener type to its specific adder. Callers can therefore register
 * any reporter under one name, and implementers only write the specific add and remove methods.
 * Kotlin picks the overload from the argument's static type, so an object that implements several
 * listener types needs an explicit cast.
 */
package com.syvonix.lib.applet.media.video.player

import android.graphics.Bitmap
import android.view.Surface
import com.syvonix.lib.applet.media.video.PlayerListener

/**
 * A page's video player as the page side drives it; listeners are called on the main thread.
 * Play states are those of IPlayer.
 */
interface PlayerApi {

    interface StateListener {
        fun onStateChanged(player: PlayerApi, state: Int)
    }

    interface TimeUpdateListener {
        fun onTimeUpdate(player: PlayerApi, currentTime: Int, duration: Int)
    }

    interface FullScreenListener {
        /**
         * The thumbnail may be null.
         */
        fun onFullScreenChanged(playerContext: PlayerApi, isFullScreen: Boolean, thumbnail: Bitmap?)
    }

    interface CompletionListener {
        fun onCompletion(player: PlayerApi)
    }

    interface InfoListener {
        fun onInfo(player: PlayerApi, what: Int, extra: Int)
    }

    interface BufferingListener {
        fun onBufferingUpdate(player: PlayerApi, percent: Int)
    }

    interface SeekListener {
        fun onSeekComplete(player: PlayerApi)
    }

    interface StartListener {
        fun onStart(player: PlayerApi)
    }

    interface ErrorListener {
        fun onError(playerContext: PlayerApi, what: Int, extra: Int, msg: String?)
    }

    /**
     * Starts playing.
     */
    fun prepare()

    /**
     * Keeps the current frame and goes on playing in the background.
     */
    fun cacheFrame()

    fun stop()

    fun pause()

    fun reset()

    fun release()

    fun loadSource(src: String?)

    fun setSource(title: String?, backgroundPoster: String?, duration: Int)

    fun setSurface(surface: Surface?)

    fun attachSurface(surface: Surface?)

    fun seekTo(time: Int)

    fun setLooping(looping: Boolean)

    fun setMuted(muted: Boolean)

    fun setRate(rate: Float)

    fun onHostPause()

    fun onHostResume()

    fun dispatchError(msg: String?)

    fun isLooping(): Boolean

    fun isPlaying(): Boolean

    fun isPrepared(): Boolean

    fun isVideoShown(): Boolean

    fun getPlayState(): Int

    fun getPlayerId(): String

    fun getPlayerTag(): String

    fun getPoster(): Bitmap?

    fun getCurrentPosition(): Int

    fun getBufferPosition(): Int

    fun getBufferedPercent(): Int

    fun getVideoDuration(): Int

    fun getDurationMs(): Int

    fun getVideoWidth(): Int

    fun getVideoHeight(): Int

    /**
     * StateListener is added here and taken off with removeProgressListener.
     */
    fun addPlayerListener(callback: StateListener)

    fun removeProgressListener(callback: StateListener)

    /**
     * TimeUpdateListener is added and removed through the Size methods.
     */
    fun addSizeListener(callback: TimeUpdateListener)

    fun removeSizeListener(callback: TimeUpdateListener)

    fun addFullScreenListener(listener: FullScreenListener)

    fun removeFullScreenListener(listener: FullScreenListener)

    fun addInfoListener(listener: InfoListener)

    fun removeInfoListener(listener: InfoListener)

    /**
     * BufferingListener is registered through the Prepared methods.
     */
    fun addPreparedListener(listener: BufferingListener)

    fun removePreparedListener(listener: BufferingListener)

    fun addSeekCompleteListener(listener: SeekListener)

    fun addErrorListener(listener: ErrorListener)

    fun removeErrorListener(listener: ErrorListener)

    /**
     * This overload has no default body, so each implementation decides how it handles a null
     * listener.
     */
    fun addPlayerListener(listener: PlayerListener?)

    /**
     * The page's event reporters are added with addPlayerListener, whatever they listen to.
     */
    fun addPlayerListener(listener: TimeUpdateListener) = addSizeListener(listener)

    /**
     * Each default below only forwards to the matching specific adder.
     */
    fun addPlayerListener(listener: InfoListener) = addInfoListener(listener)

    fun addPlayerListener(listener: ErrorListener) = addErrorListener(listener)

    fun addPlayerListener(listener: SeekListener) = addSeekCompleteListener(listener)

    fun addPlayerListener(listener: BufferingListener) = addPreparedListener(listener)
}
