/*
 * Wraps one engine at a time under a single integer state, turning engine callbacks into state
 * changes. Each event goes to its typed listener list and to the PlayerListener objects.
 * loadSource throws away the previous engine, builds a fresh one from the factory and prepares it
 * asynchronously. start only works after the engine has reported prepared (READY), or from PAUSED
 * or ENDED, and it starts a main-handler ticker. Looping, muting and the surface live in this
 * class and are given to each new engine; the rate is applied at start. Every dispatch iterates a
 * copy of its list, so callbacks can change the listeners. release empties every list.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.media.MediaPlayer
import android.view.Surface
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.video.BufferingEvent
import com.syvonix.lib.applet.media.video.CompletionEvent
import com.syvonix.lib.applet.media.video.ErrorEvent
import com.syvonix.lib.applet.media.video.FullScreenEvent
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.InfoEvent
import com.syvonix.lib.applet.media.video.PlayerListener
import com.syvonix.lib.applet.media.video.SeekCompleteEvent
import com.syvonix.lib.applet.media.video.StartEvent
import com.syvonix.lib.applet.media.video.StateChangeEvent
import com.syvonix.lib.applet.media.video.TimeUpdateEvent
import com.syvonix.lib.applet.ui.util.MainHandler
import java.util.LinkedList

/**
 * An IPlayer on a media player from factory, one per loaded source. Calls are made on the main
 * thread; while playing, the position is sent every 250 ms.
 */
class FinPlayer(
    private val context: Context,
    override val playerId: String,
    private val factory: AbsFinMediaPlayerFactory<*>
) : IPlayer {

    /**
     * The engine is null before the first loadSource and after reset or release. Every command
     * that needs it returns early while it is null.
     */
    private var mediaPlayer: AbsFinMediaPlayer? = null
    /**
     * Holds one of the STATE_ constants. The numeric order matters: stop and isPrepared test the
     * range READY(3)..ENDED(7), which includes PLAYING, PAUSED and STOPPED.
     */
    private var state = STATE_IDLE
    /**
     * Kept here so each engine created by loadSource receives the current surface.
     */
    private var surface: Surface? = null
    private var looping = false
    private var muted = false
    private var rate = 1f
    /**
     * Set by requestBackgroundPlayback and cleared by attachSurface. While it is set, onHostPause
     * leaves playback running.
     */
    private var backgroundPlayback = false
    /**
     * Marks a pause made by onHostPause, so onHostResume restarts only that pause. start clears
     * it.
     */
    private var pausedByHost = false
    private var videoShown = false
    /**
     * The last known position. The ticker, pause, seekTo and completion update it, and
     * getCurrentPosition returns it while the player is not prepared.
     */
    private var bufferPosition = 0
    private var bufferedPercent = 0
    /**
     * Set only by setSource. It is the duration reported while no prepared engine can give one.
     */
    private var declaredDuration = 0
    /**
     * True only inside loadSource, from just before the source is set until the method ends.
     * engineListener.onError reads it to defer errors.
     */
    private var loading = false

    /**
     * One list per event type. The typed adders do not check for duplicates, so adding the same
     * listener twice calls it twice.
     */
    private val stateListeners = LinkedList<StateChangeEvent.Listener>()
    private val timeUpdateListeners = LinkedList<TimeUpdateEvent.Listener>()
    private val fullScreenListeners = LinkedList<FullScreenEvent.Listener>()
    private val completionListeners = LinkedList<CompletionEvent.Listener>()
    private val infoListeners = LinkedList<InfoEvent.Listener>()
    private val bufferingListeners = LinkedList<BufferingEvent.Listener>()
    private val seekCompleteListeners = LinkedList<SeekCompleteEvent.Listener>()
    private val startListeners = LinkedList<StartEvent.Listener>()
    private val errorListeners = LinkedList<ErrorEvent.Listener>()
    private val playerListeners = LinkedList<PlayerListener>()

    /**
     * The ticker stops itself on its first run after the state leaves PLAYING. After start it runs
     * at the next main-loop pass and then every 250 ms: 0, 250, 500 and so on.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (state != STATE_PLAYING) return
            // If the engine is gone, the previous position is kept.
            bufferPosition = mediaPlayer?.getCurrentPosition() ?: bufferPosition
            val duration = getVideoDuration()
            ArrayList(timeUpdateListeners).forEach { it.onTimeUpdate(this@FinPlayer, bufferPosition, duration) }
            ArrayList(playerListeners).forEach { it.onTimeUpdate(bufferPosition, duration) }
            MainHandler.getHandler().postDelayed(this, TICK_MS)
        }
    }

    private val engineListener = object : AbsFinMediaPlayer.Listener {
        override fun onPrepared(player: AbsFinMediaPlayer) {
            // Both states are announced in order. Only READY lets start proceed.
            setState(STATE_PREPARED)
            setState(STATE_READY)
            ArrayList(playerListeners).forEach { it.onPrepared() }
        }

        override fun onCompletion(player: AbsFinMediaPlayer) {
            // The position is set to the full duration, so a listener that reads getBufferPosition
            // on completion sees the end, for example 60000 for a 60000 duration.
            bufferPosition = getVideoDuration()
            setState(STATE_ENDED)
            ArrayList(completionListeners).forEach { it.onCompletion(this@FinPlayer) }
        }

        override fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int) {
            // Marks that the first frame has been rendered; isVideoShown reports it.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) videoShown = true
            ArrayList(infoListeners).forEach { it.onInfo(this@FinPlayer, what, extra) }
        }

        override fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int) {
            bufferedPercent = percent
            ArrayList(bufferingListeners).forEach { it.onBufferingUpdate(this@FinPlayer, percent) }
        }

        override fun onSeekComplete(player: AbsFinMediaPlayer) {
            ArrayList(seekCompleteListeners).forEach { it.onSeekComplete(this@FinPlayer) }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
            ArrayList(playerListeners).forEach { it.onVideoSizeChanged(width, height) }
        }

        override fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, message: String?) {
            if (loading) {
                // An error while loading reaches the listeners after loadSource has returned, as
                // the platform player's own errors do; the load goes no further.
                loading = false
                // The reposted call runs after loading has gone false, so it takes the normal
                // error path. The identity check drops it if another loadSource or reset has
                // replaced or cleared the engine in the meantime.
                MainHandler.getHandler().post { if (player === mediaPlayer) onError(player, what, extra, message) }
                return
            }
            FinAppTrace.e(TAG, "player($playerId) error what=$what extra=$extra $message")
            // ERROR lies outside READY..ENDED, so start and stop are ignored and isPrepared is
            // false until the next loadSource.
            setState(STATE_ERROR)
            ArrayList(errorListeners).forEach { it.onError(this@FinPlayer, what, extra) }
        }
    }

    /**
     * Empty while no engine exists.
     */
    override val tag: String
        get() = mediaPlayer?.getTag() ?: ""

    override fun loadSource(src: String?) {
        // The old engine loses its listener and is released first, so its late callbacks cannot
        // change this player's state.
        releaseMediaPlayer()
        videoShown = false
        bufferPosition = 0
        bufferedPercent = 0
        // setState skips a repeat, so coming from IDLE only PREPARING is announced below.
        setState(STATE_IDLE)
        val player = factory.createPlayer().also {
            it.playerListener = engineListener
            mediaPlayer = it
        }
        setState(STATE_PREPARING)
        // Set before the source is given, so an onError that arrives during the rest of this
        // method is deferred rather than delivered at once.
        loading = true
        // For an empty src, onError clears loading and posts the error. The engine setup below is
        // skipped, and the state stays PREPARING until the posted error sets ERROR.
        if (src.isNullOrEmpty()) {
            engineListener.onError(player, message = "src is empty")
        } else {
            player.setDataSource(context, src, null)
        }
        // The engine is configured and prepared only if no error arrived. Looping, volume and the
        // surface come from the stored fields.
        if (loading) {
            player.setLooping(looping)
            applyVolume()
            player.setSurface(surface)
            player.prepareAsync()
        }
        // From here on, engine errors go straight to the listeners.
        loading = false
    }

    override fun setSource(title: String?, poster: String?, duration: Int) {
        // title and poster are ignored; only the duration is kept.
        declaredDuration = duration
    }

    override fun start() {
        val player = mediaPlayer ?: return
        // Calls made in IDLE, PREPARING, STOPPED, ERROR or RELEASED do nothing. For example, start
        // during PREPARING is dropped, and the caller has to call start again once READY is
        // reached.
        if (state != STATE_READY && state != STATE_PAUSED && state != STATE_ENDED) return
        player.start()
        // A rate set while not playing is stored and applied here.
        if (rate != player.getSpeed()) player.setSpeed(rate)
        pausedByHost = false
        setState(STATE_PLAYING)
        ArrayList(startListeners).forEach { it.onStart(this) }
        // The pending ticker is removed before a new one is posted, so repeated starts never run
        // two ticker chains.
        MainHandler.getHandler().removeCallbacks(ticker)
        MainHandler.getHandler().post(ticker)
    }

    override fun pause() {
        val player = mediaPlayer ?: return
        if (state != STATE_PLAYING) return
        player.pause()
        // The position at the moment of pausing is recorded. The ticker ends on its next run
        // because the state is no longer PLAYING.
        bufferPosition = player.getCurrentPosition()
        setState(STATE_PAUSED)
    }

    override fun stop() {
        val player = mediaPlayer ?: return
        // Allowed from READY through ENDED, STOPPED included.
        if (state !in STATE_READY..STATE_ENDED) return
        player.stop()
        setState(STATE_STOPPED)
    }

    override fun reset() {
        // After reset the engine is null, so commands wait for the next loadSource.
        releaseMediaPlayer()
        videoShown = false
        bufferPosition = 0
        setState(STATE_IDLE)
    }

    override fun release() {
        releaseMediaPlayer()
        // Listeners receive RELEASED (-1) before the lists are cleared.
        setState(STATE_RELEASED)
        listOf(stateListeners, timeUpdateListeners, fullScreenListeners, completionListeners, infoListeners,
            bufferingListeners, seekCompleteListeners, startListeners, errorListeners, playerListeners).forEach { it.clear() }
    }

    private fun releaseMediaPlayer() {
        MainHandler.getHandler().removeCallbacks(ticker)
        mediaPlayer?.let {
            // The listener is detached before release, so callbacks from the released engine reach
            // no one.
            it.playerListener = null
            it.release()
        }
        mediaPlayer = null
    }

    override fun seekTo(position: Int) {
        val player = mediaPlayer ?: return
        // The target position is stored right away, so getBufferPosition reflects the seek before
        // the engine confirms it.
        bufferPosition = position
        player.seekTo(position.toLong())
    }

    override fun setLooping(looping: Boolean) {
        this.looping = looping
        mediaPlayer?.setLooping(looping)
    }

    override fun isLooping(): Boolean = looping

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    private fun applyVolume() {
        // Only two levels exist: silent when muted, otherwise full volume.
        val volume = if (muted) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
    }

    /**
     * Applied at once while playing, otherwise at the next start.
     */
    override fun setRate(rate: Float) {
        this.rate = rate
        if (state == STATE_PLAYING) mediaPlayer?.setSpeed(rate)
    }

    override fun setSurface(surface: Surface?) {
        this.surface = surface
        // With no engine, the value is only stored, and the next loadSource passes it on.
        mediaPlayer?.setSurface(surface)
    }

    override fun attachSurface(surface: Surface?) {
        // Attaching a surface ends background mode, so onHostPause pauses again afterwards.
        backgroundPlayback = false
        setSurface(surface)
    }

    override fun requestBackgroundPlayback() {
        backgroundPlayback = true
        // Only the engine loses its surface; the stored surface field keeps its value.
        mediaPlayer?.setSurface(null)
    }

    override fun onHostPause() {
        // Only a playing player outside background mode is paused, and only then is the mark set.
        if (state == STATE_PLAYING && !backgroundPlayback) {
            pause()
            pausedByHost = true
        }
    }

    override fun onHostResume() {
        // start clears the mark, so a second onHostResume does nothing.
        if (pausedByHost) start()
    }

    override fun setFullScreen(isFullScreen: Boolean) {
        ArrayList(fullScreenListeners).forEach { it.onFullScreenChanged(this, isFullScreen) }
    }

    override fun getPlayState(): Int = state

    override fun isPlaying(): Boolean = state == STATE_PLAYING

    override fun isPrepared(): Boolean = state in STATE_READY..STATE_ENDED

    override fun isVideoShown(): Boolean = videoShown

    /**
     * Prepared states read the engine, including PAUSED and ENDED. Other states read
     * bufferPosition, for example 0 right after loadSource.
     */
    override fun getCurrentPosition(): Int = if (isPrepared()) mediaPlayer?.getCurrentPosition() ?: 0 else bufferPosition

    override fun getBufferPosition(): Int = bufferPosition

    override fun getBufferedPercent(): Int = bufferedPercent

    /**
     * getDurationMs, by contrast, always returns declaredDuration.
     */
    override fun getVideoDuration(): Int = if (isPrepared()) mediaPlayer?.getDuration() ?: declaredDuration else declaredDuration

    override fun getDurationMs(): Int = declaredDuration

    override fun getVideoWidth(): Int = mediaPlayer?.getVideoWidth() ?: 0

    override fun getVideoHeight(): Int = mediaPlayer?.getVideoHeight() ?: 0

    private fun setState(newState: Int) {
        // A repeated state is not announced again; for example, reset while already IDLE notifies
        // no one.
        if (state == newState) return
        state = newState
        // stateListeners receive the player and the state, while playerListeners receive only the
        // state.
        ArrayList(stateListeners).forEach { it.onStateChanged(this, newState) }
        ArrayList(playerListeners).forEach { it.onStateChanged(newState) }
    }

    override fun addListener(listener: StateChangeEvent.Listener) {
        stateListeners.add(listener)
    }

    override fun addListener(listener: TimeUpdateEvent.Listener) {
        timeUpdateListeners.add(listener)
    }

    override fun addListener(listener: FullScreenEvent.Listener) {
        fullScreenListeners.add(listener)
    }

    override fun addListener(listener: CompletionEvent.Listener) {
        completionListeners.add(listener)
    }

    override fun addListener(listener: InfoEvent.Listener) {
        infoListeners.add(listener)
    }

    override fun addListener(listener: BufferingEvent.Listener) {
        bufferingListeners.add(listener)
    }

    override fun addListener(listener: SeekCompleteEvent.Listener) {
        seekCompleteListeners.add(listener)
    }

    override fun addListener(listener: StartEvent.Listener) {
        startListeners.add(listener)
    }

    override fun addListener(listener: ErrorEvent.Listener) {
        errorListeners.add(listener)
    }

    override fun addPlayerListener(listener: PlayerListener?) {
        // Unlike the typed lists, a null is ignored and the same PlayerListener is added only
        // once.
        if (listener != null && !playerListeners.contains(listener)) playerListeners.add(listener)
    }

    companion object {
        private const val TAG = "FinPlayer"
        /**
         * 250 ms gives four time updates per second while playing.
         */
        private const val TICK_MS = 250L
        private const val STATE_RELEASED = -1
        private const val STATE_IDLE = 0
        private const val STATE_PREPARING = 1
        private const val STATE_PREPARED = 2
        private const val STATE_READY = 3
        private const val STATE_PLAYING = 4
        private const val STATE_PAUSED = 5
        private const val STATE_STOPPED = 6
        private const val STATE_ENDED = 7
        private const val STATE_ERROR = 8
    }
}
