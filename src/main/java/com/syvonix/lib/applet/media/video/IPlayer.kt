package com.syvonix.lib.applet.media.video

import android.view.Surface

/**
 * One video player of a page, named by the page's videoPlayerId.
 *
 * Play states: 0 idle (no source), 1 preparing, 2 prepared (metadata about to be read), 3 ready,
 * 4 playing, 5 paused, 6 stopped (reset before playing again), 7 ended, 8 error (load the source
 * again), -1 released.
 */
interface IPlayer {
    val playerId: String

    /**
     * Names the media player in use.
     */
    val tag: String

    fun loadSource(src: String?)

    /**
     * Title, poster and declared duration (ms) given by the page.
     */
    fun setSource(title: String?, poster: String?, duration: Int)

    fun start()

    fun pause()

    fun stop()

    fun reset()

    fun release()

    fun seekTo(position: Int)

    fun setLooping(looping: Boolean)

    fun isLooping(): Boolean

    fun setMuted(muted: Boolean)

    fun setRate(rate: Float)

    /**
     * Sets the surface to draw on.
     */
    fun setSurface(surface: Surface?)

    /**
     * Draws on surface again and leaves background playback.
     */
    fun attachSurface(surface: Surface?)

    /**
     * Keeps playing without a surface, also while the host is paused.
     */
    fun requestBackgroundPlayback()

    fun onHostPause()

    fun onHostResume()

    fun setFullScreen(isFullScreen: Boolean)

    fun getPlayState(): Int

    fun isPlaying(): Boolean

    fun isPrepared(): Boolean

    /**
     * Whether a video frame has been drawn since the source was loaded.
     */
    fun isVideoShown(): Boolean

    /**
     * The position now, in ms.
     */
    fun getCurrentPosition(): Int

    /**
     * The position kept for the next view (ms): updated while playing, on pause and on seek.
     */
    fun getBufferPosition(): Int

    fun getBufferedPercent(): Int

    /**
     * The media's duration in ms, or the declared one before it is known.
     */
    fun getVideoDuration(): Int

    /**
     * The declared duration in ms.
     */
    fun getDurationMs(): Int

    fun getVideoWidth(): Int

    fun getVideoHeight(): Int

    fun addListener(listener: StateChangeEvent.Listener)

    fun addListener(listener: TimeUpdateEvent.Listener)

    fun addListener(listener: FullScreenEvent.Listener)

    fun addListener(listener: CompletionEvent.Listener)

    fun addListener(listener: InfoEvent.Listener)

    fun addListener(listener: BufferingEvent.Listener)

    fun addListener(listener: SeekCompleteEvent.Listener)

    fun addListener(listener: StartEvent.Listener)

    fun addListener(listener: ErrorEvent.Listener)

    fun addPlayerListener(listener: PlayerListener?)
}
