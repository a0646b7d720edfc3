/*
 * Wraps an IPlayer as a PlayerApi for one video component of an applet page. attach binds a
 * PageView, PlayerOptions and a VideoPlayer view, adds page reporters, applies the options and
 * connects the view to the player. Player events reach nine internal adapter objects, each with
 * its own LinkedList of PlayerApi listeners, and are re-posted on the main thread with this
 * context in place of the raw player. Nearly every player call first checks
 * VideoServerState.isRunning() and returns a fixed default when it is false. Option changes enter
 * through applyOptions and JS commands through dispatchJsCommand; release drops listeners and
 * references so attach can run again.
 */
package com.syvonix.lib.applet.media.video.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.Surface
import android.widget.FrameLayout
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.lifecycle.LifecycleCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.util.releaseSafely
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
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.events.BufferingProgressReporter
import com.syvonix.lib.applet.media.video.events.ControlsToggleReporter
import com.syvonix.lib.applet.media.video.events.ErrorReporter
import com.syvonix.lib.applet.media.video.events.PlaybackStateReporter
import com.syvonix.lib.applet.media.video.events.SeekedReporter
import com.syvonix.lib.applet.media.video.events.TimeUpdateReporter
import com.syvonix.lib.applet.media.video.events.WaitingReporter
import com.syvonix.lib.applet.media.video.server.FullScreenManager
import com.syvonix.lib.applet.media.video.server.PlayerListenerAdapter
import com.syvonix.lib.applet.media.video.server.VideoServerState
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.ui.util.castTo
import com.syvonix.lib.applet.ui.util.copyForEach
import com.syvonix.lib.applet.ui.util.dp2px
import com.syvonix.lib.applet.ui.util.orZero
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.utils.doAsync
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Modifier
import java.util.LinkedList
import kotlin.jvm.functions.Function6

/**
 * The context is cast with as to Activity, FinAppHomeActivity and BaseActivity in several methods,
 * so those paths throw ClassCastException for any other Context.
 */
class PlayerContext(
    private val context: Context,
    private val iPlayer: IPlayer
) : PlayerApi {

    /**
     * Set by attach and cleared by release; several methods dereference it with !!, so they may
     * only run between those two calls.
     */
    private var pageCore: PageView? = null
    private var playerOptions: PlayerOptions? = null
    private var videoPlayer: VideoPlayer? = null
    /**
     * Latest poster image or first video frame delivered by loadPoster; the previous bitmap is
     * recycled when a new one arrives.
     */
    private var posterBitmap: Bitmap? = null
    /**
     * Gets the current posterBitmap as soon as it is set, and every later poster that loadSource
     * produces.
     */
    private var frameListener: FrameListener? = null
    /**
     * Bitmap taken from the render view by cacheFrame; attachSurface clears it, and it is handed
     * to fullscreen listeners and to a newly attached view while playing.
     */
    private var lastFrame: Bitmap? = null
    // Frame captured at a given position, reused when a new view is attached at the same position.
    private var cachedFrame: Pair<Int, Bitmap?>? = null
    /**
     * Last surface reported by the current view; it is re-attached to the player on start, on
     * error and on exitBackgroundPlayback.
     */
    private var surface: Surface? = null
    /**
     * Named Boolean flags; Bundle.getBoolean returns false for a missing name, so unset flags read
     * as false.
     */
    private val extras = Bundle()
    /**
     * Source tag of posterBitmap, "poster" or "frame" as set by loadPoster, delivered together
     * with it.
     */
    private var frameSource = ""

    /**
     * Makes registerListeners add the adapters to iPlayer only once; release sets it back to
     * false.
     */
    private var initialized = false

    /**
     * Forwards player state changes to the StateListeners added through
     * addPlayerListener(StateListener).
     */
    private val progressListeners = object : StateChangeEvent.Listener {

        val listeners = LinkedList<PlayerApi.StateListener>()

        override fun onStateChanged(system: IPlayer, state: Int) {
            postToMain(listeners) {
                it.onStateChanged(this@PlayerContext, state)
            }
        }
    }

    /**
     * The two ints of each time update are passed on unchanged as width and height. Before that,
     * cachedFrame is dropped when its key differs from the first value, so attachVideoPlayer only
     * reuses a frame whose key still matches.
     */
    private val sizeListeners = object : TimeUpdateEvent.Listener {

        val listeners = LinkedList<PlayerApi.TimeUpdateListener>()

        override fun onTimeUpdate(player: IPlayer, width: Int, height: Int) {
            val cf = cachedFrame
            if (cf != null && cf.first != width) {
                cachedFrame = null
            }
            postToMain(listeners) {
                it.onTimeUpdate(this@PlayerContext, width, height)
            }
        }
    }

    private val fullScreenListeners = object : FullScreenEvent.Listener {

        val listeners = LinkedList<PlayerApi.FullScreenListener>()

        override fun onFullScreenChanged(video: IPlayer, isFullScreen: Boolean) {
            postToMain(listeners) {
                // lastFrame is read when the posted runnable runs on the main thread, not when the
                // event fired.
                it.onFullScreenChanged(this@PlayerContext, isFullScreen, lastFrame)
            }
        }
    }

    private val completionListeners = object : CompletionEvent.Listener {

        val listeners = LinkedList<PlayerApi.CompletionListener>()

        override fun onCompletion(player: IPlayer) {
            postToMain(listeners) {
                it.onCompletion(this@PlayerContext)
            }
        }
    }

    private val infoListeners = object : InfoEvent.Listener {

        val listeners = LinkedList<PlayerApi.InfoListener>()

        override fun onInfo(player: IPlayer, what: Int, extra: Int): Boolean {
            postToMain(listeners) {
                it.onInfo(this@PlayerContext, what, extra)
            }
            // Always reports the info as handled, whatever the listeners do, since they run later
            // on the main thread.
            return true
        }
    }

    private val preparedListeners = object : BufferingEvent.Listener {

        val listeners = LinkedList<PlayerApi.BufferingListener>()

        override fun onBufferingUpdate(player: IPlayer, percent: Int) {
            postToMain(listeners) {
                it.onBufferingUpdate(this@PlayerContext, percent)
            }
        }
    }

    private val seekCompleteListeners = object : SeekCompleteEvent.Listener {

        val listeners = LinkedList<PlayerApi.SeekListener>()

        override fun onSeekComplete(player: IPlayer) {
            postToMain(listeners) {
                it.onSeekComplete(this@PlayerContext)
            }
        }
    }

    private val startListeners = object : StartEvent.Listener {

        val listeners = LinkedList<PlayerApi.StartListener>()

        override fun onStart(player: IPlayer) {
            // Re-attaches the last known surface on every start; attachSurface also clears
            // lastFrame.
            this@PlayerContext.attachSurface(surface)
            postToMain(listeners) {
                it.onStart(this@PlayerContext)
            }
        }
    }

    private val errorListeners = object : ErrorEvent.Listener {

        val listeners = LinkedList<PlayerApi.ErrorListener>()

        override fun onError(player: IPlayer, what: Int, extra: Int): Boolean {
            // The error message is built from the two codes, e.g. what=1 and extra=2 give
            // "error(what=1, extra=2)".
            this@PlayerContext.attachSurface(surface)
            postToMain(listeners) {
                it.onError(
                    playerContext = this@PlayerContext,
                    what = what,
                    extra = extra,
                    msg = "error(what=$what, extra=$extra)"
                )
            }
            return true
        }
    }

    /**
     * Starts the player; playInContext and autoStart call it after the source is loaded and the
     * initial seek is requested.
     */
    override fun prepare() {
        if (!VideoServerState.isRunning()) return
        iPlayer.start()
    }

    override fun cacheFrame() {
        if (!VideoServerState.isRunning()) return
        // Keeps the current picture in lastFrame before background playback is requested, so
        // fullscreen listeners and a later attached view can still show it.
        lastFrame = videoPlayer?.getRenderView()?.getBitmap()
        iPlayer.requestBackgroundPlayback()
    }

    override fun stop() {
        if (!VideoServerState.isRunning()) return
        iPlayer.stop()
    }

    fun exitFullScreen() {
        FullScreenManager.exitFullScreen(context as Activity)
    }

    /**
     * Pushes the attached options into the player in a fixed order: initial-time flag, loop, mute,
     * danmu, source metadata with the background poster, and autoStart last. Null Boolean options
     * count as false; pageCore!! means this may only run once attach has set pageCore.
     */
    private fun applyPlayerOptions() {
        playerOptions?.run {
            // Only a positive initialTime marks the initial time as pending.
            if (initialTime.orZero() > 0f) setInitialTimeWillWork()

            setLooping(loop == true)
            setMuted(muted == true)
            setDanmuActive(enableDanmu == true)

            setSource(title, getBackgroundPoster(pageCore!!), durationInMillSeconds)

            handleFullScreenChange(enableAutoRotation == true)
            autoStart()
        }
    }

    /**
     * Called from loadSource, so the adapters are registered with the player on the first load;
     * after release the next loadSource adds them again.
     */
    private fun registerListeners() {
        if (!initialized) {
            iPlayer.addListener(progressListeners)
            iPlayer.addListener(sizeListeners)
            iPlayer.addListener(fullScreenListeners)
            iPlayer.addListener(completionListeners)
            iPlayer.addListener(infoListeners)
            iPlayer.addListener(preparedListeners)
            iPlayer.addListener(seekCompleteListeners)
            iPlayer.addListener(startListeners)
            iPlayer.addListener(errorListeners)

            initialized = true
        }
    }

    override fun getVideoDuration(): Int {
        // Returns 1 here, whereas the other numeric getters return 0 or -1 when the server is not
        // running.
        if (!VideoServerState.isRunning()) return 1
        return iPlayer.getVideoDuration()
    }

    /**
     * Works toward playback by switching on getPlayState() and calling itself again once the
     * player has moved on. From state 0, for example, it fetches and loads the source, then
     * recurses and takes whichever branch the new state selects. State 6 resets and retries;
     * states with no branch, such as 2 or 4, do nothing. It returns at once when no options are
     * attached.
     */
    fun playInContext(context: Context) {
        if (!VideoServerState.isRunning()) return
        val options = playerOptions ?: return
        when (getPlayState()) {

            0 -> options.getSource(pageCore!!) { src ->
                loadSource(src)
                playInContext(context)
            }

            // In state 1 it waits, re-entering when the player reports prepared through a
            // PlayerListener registered on iPlayer.
            1 -> addPlayerListener(object : PlayerListenerAdapter() {
                override fun onPrepared() {
                    playInContext(context)
                }
            })

            3 -> {
                // State 3 requests a seek to the initial time and then starts.
                options.getInitialTimeInMillSeconds {
                    seekTo(it)
                    true
                }
                prepare()
            }

            5 -> prepare()

            6 -> {
                reset()
                playInContext(context)
            }

            7 -> prepare()

            -1, 8 -> options.getSource(pageCore!!) { src ->
                loadSource(src)
                playInContext(context)
            }
        }
    }

    fun setDanmuActive(isActive: Boolean) {
        // Stored in extras, so isDanmuActive and views attached later pick it up; the current view
        // is updated too.
        extras.putBoolean(IS_DANMU_ACTIVE, isActive)
        videoPlayer?.setDanmuEnable(isActive)
    }

    fun setExtraBoolean(name: String, value: Boolean) {
        extras.putBoolean(name, value)
    }

    /**
     * Returns false for names that were never set, e.g. "isActivityPaused" before any
     * setExtraBoolean call.
     */
    fun isExtraTrue(name: String): Boolean {
        return extras.getBoolean(name)
    }

    fun enterFullScreen(direction: Int = -1) {
        // A direction of -1 is the default; the current position and player id identify the player
        // to FullScreenManager.
        FullScreenManager.enterFullScreen(context as Activity, getCurrentPosition(), getPlayerId(), direction)
    }

    fun setFrameCallback(callback: Function6<Bitmap?, File?, Uri?, Int, Int, Boolean, Unit>) {
        // Does nothing while no view is attached.
        videoPlayer?.snapshot(callback)
    }

    override fun isLooping(): Boolean {
        if (!VideoServerState.isRunning()) return false
        return iPlayer.isLooping()
    }

    override fun getBufferedPercent(): Int {
        if (!VideoServerState.isRunning()) return 0
        return iPlayer.getBufferedPercent()
    }

    override fun getPlayerId(): String {
        if (!VideoServerState.isRunning()) return ""
        return iPlayer.playerId
    }

    override fun getBufferPosition(): Int {
        if (!VideoServerState.isRunning()) return 0
        return iPlayer.getBufferPosition()
    }

    /**
     * Like playInContext but guarded by autoplay: starting happens only when options.autoplay is
     * true, yet in state 0 the source is still loaded. Returns early in state 2. State 6 resets
     * and recurses; states 5 and 7 start only with autoplay.
     */
    fun autoStart() {
        if (!VideoServerState.isRunning()) return
        if (getPlayState() == 2) return
        playerOptions?.run {
            val shouldPlay = autoplay == true
            // Requests a seek to the initial time and starts, but only when autoplay is true.
            val playerStart = {
                if (shouldPlay) {
                    getInitialTimeInMillSeconds {
                        seekTo(it)
                        true
                    }
                    prepare()
                }
            }
            when (getPlayState()) {
                0 -> this.getSource(pageCore!!) { src ->
                    loadSource(src)
                    addPlayerListener(object : PlayerListenerAdapter() {
                        override fun onPrepared() {
                            // Skips the start when the host was flagged "isActivityPaused" in
                            // extras and autoPauseIfOpenNative accepts the options read at
                            // callback time.
                            if (isExtraTrue("isActivityPaused")
                                && autoPauseIfOpenNative(playerOptions)
                            ) {
                                return
                            }
                            playerStart()
                        }
                    })
                }
                5, 7 -> {
                    if (shouldPlay) prepare()
                }
                3 -> playerStart()
                6 -> {
                    reset()
                    autoStart()
                }
            }
        }
    }

    private fun handleFullScreenChange(autoRotation: Boolean) {

    }

    /**
     * Delivery is posted to the main handler, so listeners run on a later main-loop turn, and the
     * list contents are read then, not when the event fired.
     */
    private fun <T> postToMain(list: List<T>, function: (T) -> Unit) {
        MainHandler.get().post {
            list.copyForEach(onEach = function)
        }
    }

    override fun setLooping(looping: Boolean) {
        if (!VideoServerState.isRunning()) return
        iPlayer.setLooping(looping)
    }

    override fun setMuted(muted: Boolean) {
        if (!VideoServerState.isRunning()) return
        iPlayer.setMuted(muted)
    }

    fun setLocking(isLocking: Boolean) {
        // Kept only in extras under IS_LOCKING; nothing else in this class reads it.
        extras.putBoolean(IS_LOCKING, isLocking)
    }

    fun isLocking(): Boolean {
        return extras.getBoolean(IS_LOCKING)
    }

    fun isDanmuActive(): Boolean {
        return extras.getBoolean(IS_DANMU_ACTIVE)
    }

    fun isFullScreen(): Boolean {
        // Identified by current position and player id; when the server is stopped these are -1
        // and "".
        return FullScreenManager.isFullScreen(getCurrentPosition(), getPlayerId())
    }

    override fun isPlaying(): Boolean {
        if (!VideoServerState.isRunning()) return false
        return iPlayer.isPlaying()
    }

    override fun isPrepared(): Boolean {
        if (!VideoServerState.isRunning()) return false
        return iPlayer.isPrepared()
    }

    override fun isVideoShown(): Boolean {
        if (!VideoServerState.isRunning()) return false
        return iPlayer.isVideoShown()
    }

    override fun onHostPause() {
        if (!VideoServerState.isRunning()) return
        iPlayer.onHostPause()
    }

    override fun onHostResume() {
        if (!VideoServerState.isRunning()) return
        iPlayer.onHostResume()
    }

    override fun pause() {
        if (!VideoServerState.isRunning()) return
        iPlayer.pause()
    }

    /**
     * Tears down in order: detach the view, empty all nine adapter lists, drop page, options, view
     * and bitmaps, release the player, then clear initialized. Does nothing while the server is
     * not running.
     */
    override fun release() {
        if (!VideoServerState.isRunning()) return
        videoPlayer?.detach()

        progressListeners.listeners.clear()
        sizeListeners.listeners.clear()
        fullScreenListeners.listeners.clear()
        completionListeners.listeners.clear()
        infoListeners.listeners.clear()
        seekCompleteListeners.listeners.clear()
        preparedListeners.listeners.clear()
        startListeners.listeners.clear()
        errorListeners.listeners.clear()

        pageCore = null
        playerOptions = null
        videoPlayer = null
        posterBitmap = null
        lastFrame = null
        cachedFrame = null

        iPlayer.release()
        initialized = false
    }

    override fun reset() {
        if (!VideoServerState.isRunning()) return
        iPlayer.reset()
    }

    /**
     * Skips the server check and reaches errorListeners directly with codes -1 and -1; a null
     * message becomes "".
     */
    override fun dispatchError(msg: String?) {
        postToMain(errorListeners.listeners) {
            it.onError(
                playerContext = this@PlayerContext,
                what = -1,
                extra = -1,
                msg = msg ?: ""
            )
        }
    }

    /**
     * Registered with the activity's lifecycleRegistry in attach, so host pause and resume reach
     * the player through the guarded host methods.
     */
    private val lifecycleListener = object : LifecycleCallback {
        override fun onResume() {
            this@PlayerContext.onHostResume()
        }

        override fun onPause() {
            this@PlayerContext.onHostPause()
        }
    }

    /**
     * Receives each changed field name and its non-null new value from mergeOptions. Values are
     * cast to Boolean, String or Position according to the name, so a value of another type throws
     * ClassCastException.
     */
    private fun applyOptionChange(name: String, value: Any?) {
        FinAppTrace.d(TAG, "dispatchOptionsValueChanged(name=$name, value=$value)")
        when (name) {

            "autoplay" -> {
                // Only true triggers playback; false leaves the player as it is.
                if (value as Boolean) playInContext(context)
            }

            "muted" -> {
                setMuted(value as Boolean)
            }

            "loop" -> {
                setLooping(value as Boolean)
            }

            "enableDanmu" -> with(value as Boolean) {
                videoPlayer?.setDanmuEnable(this)
            }

            "enablePlayGesture" -> {
            }

            "enableAutoRotation" -> {
                handleFullScreenChange(value as Boolean)
            }

            "initialTime" -> if (getPlayState() in arrayOf(0, 1, 2, 3)) {
                playerOptions?.setInitialTimeWillWork()
            }

            "backgroundPoster" -> {
                (value.toString()).let { url ->
                    playerOptions?.run {
                        setSource(title, url, durationInMillSeconds)
                    }
                }
            }

            "src" -> {
                // Stops, then lets autoStart choose a branch from the state that stop leaves and
                // from the autoplay flag.
                stop()
                autoStart()
            }

            "duration" -> {
            }

            "objectFit" -> {
                videoPlayer?.getRenderView()?.setObjectFitMode(value as String)
            }

            "controls" -> {
                videoPlayer?.getControls()?.refresh()
            }

            "showCenterPlayBtn" -> {
                videoPlayer?.getControls()?.refresh()
            }

            "position" -> {
                // Position fields are in dp and are converted with dp2px, with null fields
                // becoming 0. The params change only when the view uses FrameLayout.LayoutParams,
                // but requestLayout is called in every case.
                val position = value as Position
                val frameLayout = videoPlayer?.layoutParams as? FrameLayout.LayoutParams
                if (frameLayout != null) {
                    frameLayout.width = position.width?.dp2px(context).orZero()
                    frameLayout.height = position.height?.dp2px(context).orZero()
                    frameLayout.leftMargin = position.left?.dp2px(context).orZero()
                    frameLayout.topMargin = position.top?.dp2px(context).orZero()
                }
                videoPlayer?.requestLayout()
            }
        }
    }

    /**
     * Moves rendering from the current view to newVideoPlayer. The old view is detached, and its
     * returned bitmap, or a frame cached under the same buffer position, becomes the placeholder
     * for the new view. While playing, lastFrame is used instead, and with no video shown there is
     * none. The new view then gets surface handling, the control-bar reporter, its controls as a
     * player listener, the video size, the fit mode and the danmu flag.
     */
    fun attachVideoPlayer(newVideoPlayer: VideoPlayer) {
        val currentPlayer = videoPlayer
        var staticFrame: Bitmap? = null
        if (currentPlayer != null) {
            staticFrame = currentPlayer.detach()

            setFrameListener(null)
            currentPlayer.getControls().setOnControlBarsToggleListener(null)

            // When cachedFrame's key equals the buffer position, its bitmap replaces the detached
            // one; otherwise the detached bitmap is cached under that position. For example, two
            // swaps at buffer position 5000 both bind the bitmap cached on the first swap.
            if (isVideoShown()) {
                val cached = cachedFrame
                if (cached != null && cached.first == getBufferPosition()) {
                    staticFrame = cached.second
                } else {
                    cachedFrame = getBufferPosition() to staticFrame
                }
            } else {
                staticFrame = null
            }
        }

        newVideoPlayer.bind(
            getCurrentPosition(),
            getPlayerId(),
            if (isPlaying()) lastFrame else if (isVideoShown()) staticFrame else null
        )
        // The surface goes to the player only when it is not playing; otherwise it waits in the
        // field until start, error or exitBackgroundPlayback re-attaches it. With video shown, the
        // player also re-seeks to the buffer position.
        newVideoPlayer.setOnSurfaceReadyListener {
            if (!isPlaying()) setSurface(it)
            if (isVideoShown()) seekTo(getBufferPosition())
            surface = it
        }
        // pageCore!! here and playerOptions!! below require attach to have set both.
        newVideoPlayer.getControls().setOnControlBarsToggleListener(
            ControlsToggleReporter(
                pageCore!!
            )
        )
        // The controls are registered with iPlayer directly as a PlayerListener, not through the
        // local adapter lists.
        addPlayerListener(newVideoPlayer.getControls())
        val renderView = newVideoPlayer.getRenderView()
        renderView.setVideoSize(getVideoWidth(), getVideoHeight())
        renderView.setObjectFitMode(playerOptions!!.fitMode)
        newVideoPlayer.setDanmuEnable(isDanmuActive())

        videoPlayer = newVideoPlayer
        // The field is set before this seek, and seekTo still skips it in states 0, 1, 2, 6 and
        // -1.
        if (isVideoShown()) seekTo(getBufferPosition())
    }

    fun getPageCore(): PageView? {
        return pageCore
    }

    fun getContext(): Context {
        return context
    }

    override fun getPoster(): Bitmap? {
        return posterBitmap
    }

    fun getPlayer(): IPlayer {
        return iPlayer
    }

    fun getPlayerOptions(): PlayerOptions? {
        return playerOptions
    }

    override fun getCurrentPosition(): Int {
        // Returns -1 when the server is stopped, as getPlayState does.
        if (!VideoServerState.isRunning()) return -1
        return iPlayer.getCurrentPosition()
    }

    override fun getPlayState(): Int {
        if (!VideoServerState.isRunning()) return -1
        return iPlayer.getPlayState()
    }

    override fun getPlayerTag(): String {
        if (!VideoServerState.isRunning()) return ""
        return iPlayer.tag
    }

    override fun getDurationMs(): Int {
        if (!VideoServerState.isRunning()) return 0
        return iPlayer.getDurationMs()
    }

    override fun getVideoWidth(): Int {
        if (!VideoServerState.isRunning()) return 0
        return iPlayer.getVideoWidth()
    }

    override fun getVideoHeight(): Int {
        if (!VideoServerState.isRunning()) return 0
        return iPlayer.getVideoHeight()
    }

    /**
     * Skipped when the server is stopped and in states 0, 1, 2, 6 and -1; the JS "seek" command
     * calls iPlayer.seekTo directly with its own state range.
     */
    override fun seekTo(time: Int) {
        if (!VideoServerState.isRunning()) return
        if (getPlayState() in arrayOf(0, 1, 2, 6, -1)) return
        iPlayer.seekTo(time)
    }

    /**
     * Throws IllegalArgumentException unless options.videoPlayerId equals this player's id. The
     * six page reporters are added before applyPlayerOptions, so they observe the first state
     * changes, and applyPlayerOptions runs before attachVideoPlayer, so autoStart can begin before
     * the view is bound.
     */
    fun attach(pageCore: PageView, videoPlayer: VideoPlayer, options: PlayerOptions) {
        if (getPlayerId() != options.videoPlayerId) {
            throw IllegalArgumentException("No my(playerId=${getPlayerId()}) PlayerOptions(playerId=${options.videoPlayerId})")
        }
        this.pageCore = pageCore
        this.playerOptions = options

        castTo<FinAppHomeActivity>(context).lifecycleRegistry.register(lifecycleListener)

        addPlayerListener(PlaybackStateReporter(pageCore))
        addPlayerListener(TimeUpdateReporter(pageCore))
        addPlayerListener(WaitingReporter(pageCore))
        addPlayerListener(ErrorReporter(pageCore))
        addPlayerListener(SeekedReporter(pageCore))
        addPlayerListener(BufferingProgressReporter(pageCore))

        applyPlayerOptions()
        attachVideoPlayer(videoPlayer)
    }

    /**
     * Adds the listener once, then calls it at once on the caller's thread with isPlaying() and
     * lastFrame.
     */
    override fun addFullScreenListener(listener: PlayerApi.FullScreenListener) {
        if (!VideoServerState.isRunning()) return
        fullScreenListeners.listeners.addItem(listener)
        listener.onFullScreenChanged(
            playerContext = this@PlayerContext, isFullScreen = isPlaying(), thumbnail = lastFrame
        )
    }

    /**
     * Replaces the listener; if a poster already exists it is delivered at once with its source
     * tag, and null only clears the listener.
     */
    fun setFrameListener(listener: FrameListener?) {
        this.frameListener = listener
        posterBitmap?.also {
            listener?.onFrame(posterBitmap!!, frameSource)
        }
    }

    /**
     * Routes a JSON command by its "type"; unknown types are ignored. getString, getInt and
     * getDouble throw JSONException when a required key is missing, e.g. "sendDanmu" without
     * "color".
     */
    fun dispatchJsCommand(json: JSONObject) {
        when (json.getString("type")) {
            "sendDanmu" -> {
                val text = json.getString("text")
                val color = json.getString("color")
                videoPlayer?.sendDanmu(text, color)
            }
            "play" -> playInContext(context)
            "stop" -> {
                // Stop is skipped when the state is -1, which includes a stopped server.
                if (getPlayState() != -1) stop()
            }
            "exitBackgroundPlayback" -> attachSurface(surface)
            "requestBackgroundPlayback" -> iPlayer.requestBackgroundPlayback()
            "requestFullScreen" -> {
                // An explicit direction wins. Otherwise it is 90 when the video's width and height
                // are both 0, or when the width is larger; && binds tighter than ||. For example,
                // 1920x1080 gives 90, 720x1280 gives 0, and 0x0 gives 90.
                json.optInt("direction", -1).let {
                    if (it != -1) it
                    else (if (getVideoWidth() == 0 && getVideoHeight() == 0 || getVideoWidth() > getVideoHeight()) 90 else 0)
                }.let { direction ->
                    enterFullScreen(direction)
                }
            }

            "exitFullScreen" -> exitFullScreen()

            "pause" -> { if (getPlayState() == 4) pause() }

            "seek" -> {
                // The position is in seconds, e.g. 12 becomes 12000. It applies only in states 3
                // to 7, which also rules out a stopped server because getPlayState then returns
                // -1.
                getPlayState().let {
                    if (it in 3..7) {
                        val position = json.getInt("position")
                        iPlayer.seekTo(position * 1000)
                    }
                }
            }

            "playbackRate" -> json.getDouble("rate").run {
                // The rate is narrowed from Double to Float.
                setRate(this.toFloat())
            }
        }
    }

    /**
     * lastFrame is cleared on every call, so it only ever holds a frame taken by cacheFrame since
     * the last attach.
     */
    override fun attachSurface(surface: Surface?) {
        if (!VideoServerState.isRunning()) return
        this.lastFrame = null
        iPlayer.attachSurface(surface)
    }

    /**
     * After merging, the controls are refreshed with the merged options and onComplete runs; when
     * no options are attached, mergeOptions returns early and onComplete is never called.
     */
    fun applyOptions(options: PlayerOptions, onComplete: () -> Unit) {
        mergeOptions(options, { name, value -> applyOptionChange(name, value) }) { _, optionsAfterMerge ->
            videoPlayer?.getControls()?.applyOptions(optionsAfterMerge)
            onComplete()
        }
    }

    // Copies every non-null field of [options] that differs into the current options and reports each change.
    private fun mergeOptions(
        options: PlayerOptions,
        onChanged: (String, Any) -> Unit,
        onMerged: ((Int, PlayerOptions) -> Unit)?
    ) {
        // Only non-final declared fields are compared, using equals. A null in the new options
        // means unchanged, so a field cannot be cleared this way. For example, current muted=false
        // with new muted=true is copied and reported as "muted"; new muted=null is skipped.
        val current = playerOptions ?: return
        var changedCount = 0
        for (field in PlayerOptions::class.java.declaredFields) {
            if (!Modifier.isFinal(field.modifiers)) {
                field.isAccessible = true
                val newValue = field.get(options)
                val oldValue = field.get(current)
                if (newValue != null && newValue != oldValue) {
                    field.set(current, newValue)
                    onChanged(field.name, newValue)
                    changedCount++
                }
                field.isAccessible = false
            }
        }
        // The change count is passed along, but applyOptions ignores it.
        onMerged?.invoke(changedCount, current)
    }

    override fun setSource(title: String?, backgroundPoster: String?, duration: Int) {
        if (!VideoServerState.isRunning()) return

        // A null poster becomes "", a value matching Patterns.WEB_URL passes unchanged, and
        // anything else is resolved through the app config to a local absolute path, which needs a
        // FinAppHomeActivity context.
        val path = if (backgroundPoster != null) if (Patterns.WEB_URL.matcher(backgroundPoster).matches()) backgroundPoster else {
            (context as FinAppHomeActivity).mAppConfig.getLocalFileAbsolutePath(context, backgroundPoster)
        } else ""

        iPlayer.setSource(title, path, duration)
    }

    override fun setRate(rate: Float) {
        if (!VideoServerState.isRunning()) return
        iPlayer.setRate(rate)
    }

    override fun addErrorListener(listener: PlayerApi.ErrorListener) {
        if (!VideoServerState.isRunning()) return
        // addItem ignores null and duplicates, so adding the same listener twice keeps one entry.
        errorListeners.listeners.addItem(listener)
    }

    override fun addInfoListener(listener: PlayerApi.InfoListener) {
        if (!VideoServerState.isRunning()) return
        infoListeners.listeners.addItem(listener)
    }

    override fun addPreparedListener(listener: PlayerApi.BufferingListener) {
        if (!VideoServerState.isRunning()) return
        preparedListeners.listeners.addItem(listener)
    }

    override fun addSeekCompleteListener(listener: PlayerApi.SeekListener) {
        if (!VideoServerState.isRunning()) return
        seekCompleteListeners.listeners.addItem(listener)
    }

    override fun addSizeListener(callback: PlayerApi.TimeUpdateListener) {
        if (!VideoServerState.isRunning()) return
        sizeListeners.listeners.addItem(callback)
        // Also calls the callback at once on the caller's thread, with getBufferPosition() and
        // getVideoDuration() in the width and height slots.
        callback.onTimeUpdate(this, getBufferPosition(), getVideoDuration())
    }

    override fun addPlayerListener(callback: PlayerApi.StateListener) {
        if (!VideoServerState.isRunning()) return
        progressListeners.listeners.addItem(callback)
        // Also reports the current state at once, on the caller's thread.
        callback.onStateChanged(this, getPlayState())
    }

    override fun removeErrorListener(listener: PlayerApi.ErrorListener) {
        if (!VideoServerState.isRunning()) return
        errorListeners.listeners.removeItem(listener)
    }

    override fun removeInfoListener(listener: PlayerApi.InfoListener) {
        if (!VideoServerState.isRunning()) return
        infoListeners.listeners.removeItem(listener)
    }

    override fun removePreparedListener(listener: PlayerApi.BufferingListener) {
        if (!VideoServerState.isRunning()) return
        preparedListeners.listeners.removeItem(listener)
    }

    override fun removeSizeListener(callback: PlayerApi.TimeUpdateListener) {
        if (!VideoServerState.isRunning()) return
        sizeListeners.listeners.removeItem(callback)
    }

    override fun removeProgressListener(callback: PlayerApi.StateListener) {
        if (!VideoServerState.isRunning()) return
        progressListeners.listeners.removeItem(callback)
    }

    override fun removeFullScreenListener(listener: PlayerApi.FullScreenListener) {
        if (!VideoServerState.isRunning()) return
        fullScreenListeners.listeners.removeItem(listener)
    }

    /**
     * This overload hands the listener straight to iPlayer, so the adapter lists, and release's
     * clearing of them, do not include it.
     */
    override fun addPlayerListener(listener: PlayerListener?) {
        if (!VideoServerState.isRunning()) return
        iPlayer.addPlayerListener(listener)
    }

    override fun setSurface(surface: Surface?) {
        if (!VideoServerState.isRunning()) return
        iPlayer.setSurface(surface)
    }

    override fun loadSource(src: String?) {
        if (!VideoServerState.isRunning()) return
        iPlayer.loadSource(src)
        // Registration follows the first load, so adapters are wired before any events that
        // loading the source produces.
        registerListeners()

        loadPoster(src) { poster, from ->
            posterBitmap?.apply { recycle() }
            posterBitmap = null

            frameListener?.onFrame(poster, from)
            posterBitmap = poster
            frameSource = from
        }
    }

    /**
     * Prefers options.poster: when it is non-empty, the image from getPoster(pageCore) is loaded
     * through ImageLoader and delivered as "poster" on the main thread, and load failures are
     * dropped. Otherwise the frame at time 0 of the video path is read in a background task and
     * delivered as "frame". Without pageCore the poster branch does nothing; a null path skips the
     * fallback.
     */
    private fun loadPoster(path: String?, function: (bitmap: Bitmap, from: String) -> Unit) {
        val poster = playerOptions?.run {
            if (this.poster.isNullOrEmpty()) null else this.poster
        }
        if (poster != null) {
            pageCore?.run {
                ImageLoader.get(this.getContext())
                    .load(playerOptions!!.getPoster(this), object : BitmapCallback {
                        override fun onLoadSuccess(r: Bitmap) {
                            MainHandler.get().post {
                                function(r, "poster")
                            }
                        }

                        override fun onLoadFailure() {
                        }
                    })
            }
        } else path?.run {
            doAsync {
                MediaMetadataRetriever().apply {
                    if (Patterns.WEB_URL.matcher(path).matches()) {
                        // Web URLs use the header-map overload with an empty map; other values are
                        // treated as local paths.
                        setDataSource(path, mapOf())
                    } else {
                        setDataSource(path)
                    }
                }.let {
                    val frame = it.getFrameAtTime(0L)
                    // The retriever is released right after the single frame is read; a null frame
                    // is not delivered.
                    it.releaseSafely()
                    frame
                }
            }.onSuccess {
                if (it != null) function.invoke(it, "frame")
            }.onError {
                it.printStackTrace()
            }.bindTo(context as BaseActivity).start()
        }
    }

    /**
     * Duplicate checks use equals through contains.
     */
    private fun <T> MutableList<T>.addItem(item: T?) {
        if (item != null) {
            if (contains(item)) return
            add(item)
        }
    }

    /**
     * Null or absent items are ignored.
     */
    private fun <T> MutableList<T>.removeItem(item: T?) {
        if (item != null && contains(item)) {
            remove(item)
        }
    }

    /**
     * Receives a bitmap and its source tag, "poster" or "frame".
     */
    interface FrameListener {
        fun onFrame(bitmap: Bitmap, from: String)
    }

    companion object {
        private const val TAG = "PlayerContext"
        /**
         * These keys share extras with names passed to setExtraBoolean, so a caller using the same
         * name changes these flags.
         */
        private const val IS_LOCKING = "IS_LOCKING"
        private const val IS_DANMU_ACTIVE = "IS_DANMU_ACTIVE"
    }
}
