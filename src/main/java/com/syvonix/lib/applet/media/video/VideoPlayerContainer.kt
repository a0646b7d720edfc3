/*
 * Keeps each page video as a child view placed by the page's coordinates, and tracks its
 * PlayerContext under its videoPlayerId. The page's requests pass through this container, and each
 * one gets a single JSON answer through the page's callback handler. setup has to run before any
 * request, because every answer reads the page that setup stores. setup also starts
 * VideoServerState, and onDetachedFromWindow stops it after releasing every player. pause and
 * resume only set a per-player flag, and pause also pauses the players whose options allow it.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout
import com.google.gson.Gson
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.media.video.server.FinPlayer
import com.syvonix.lib.applet.media.video.server.VideoServerState
import com.syvonix.lib.applet.media.video.server.android.AndroidMediaPlayerFactory
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.ui.util.dp2pixels
import com.syvonix.lib.applet.ui.util.orZero
import org.json.JSONObject

/**
 * Holds a page's video components: one PlayerContext and its VideoPlayer view per videoPlayerId.
 * The page's insert, update, remove and operate requests go to the player they name and are
 * answered with "<event>:ok", or ":fail" for an unknown id or unreadable params.
 */
class VideoPlayerContainer(context: Context) : FrameLayout(context) {

    /**
     * Both lateinit fields are assigned only by setup. A request that arrives earlier throws
     * UninitializedPropertyAccessException when answer reads pageView.
     */
    private lateinit var pageView: PageView
    private lateinit var appConfig: AppConfig
    /**
     * Keyed by videoPlayerId. Re-inserting an id removes the old entry and puts the new one last,
     * so pause, resume and release visit players in insertion order.
     */
    private val players = LinkedHashMap<String, PlayerContext>()
    private val gson = Gson()

    fun setup(pageView: PageView, appConfig: AppConfig) {
        this.pageView = pageView
        this.appConfig = appConfig
        // Paired with VideoServerState.stop in onDetachedFromWindow.
        VideoServerState.start()
    }

    fun insert(params: String?, callbackId: String?) {
        val options = parse(params)
        // Gson returns null for null or empty input, and parse returns null for malformed JSON. An
        // empty id is refused because it serves as both the map key and the view tag.
        if (options == null || options.videoPlayerId.isEmpty()) {
            answer("insertVideoPlayer", false, callbackId)
            return
        }
        // Inserting an id that already exists replaces it. The old view is removed and its context
        // is released before the new player is built, so each id keeps at most one view and one
        // context.
        players.remove(options.videoPlayerId)?.let { removePlayer(it) }
        val player = FinPlayer(context, options.videoPlayerId, AndroidMediaPlayerFactory())
        val playerContext = PlayerContext(context, player)
        val videoPlayer = VideoPlayer(context, playerContext)
        // removePlayer finds the view again by this tag.
        videoPlayer.tag = options.videoPlayerId
        addView(videoPlayer, layoutParams(options))
        // The view is added to the container and registered before attach runs, so attach gets a
        // view that is already in the layout.
        players[options.videoPlayerId] = playerContext
        playerContext.attach(pageView, videoPlayer, options)
        answer("insertVideoPlayer", true, callbackId)
    }

    fun update(params: String?, callbackId: String?) {
        val options = parse(params)
        // Unreadable params and an unknown id both end in the fail branch.
        val playerContext = options?.let { players[it.videoPlayerId] }
        if (playerContext == null) {
            answer("updateVideoPlayer", false, callbackId)
            return
        }
        // The ok answer is sent from the block given to applyOptions, not after the call returns.
        playerContext.applyOptions(options) {
            answer("updateVideoPlayer", true, callbackId)
        }
    }

    fun remove(params: String?, callbackId: String?) {
        // playerId returns an empty string for null or bad JSON. insert never stores an empty id,
        // so that case removes nothing and answers fail.
        val playerContext = players.remove(playerId(params))
        if (playerContext == null) {
            answer("removeVideoPlayer", false, callbackId)
            return
        }
        removePlayer(playerContext)
        answer("removeVideoPlayer", true, callbackId)
    }

    /**
     * params: {videoPlayerId, type, ...}, type being one of PlayerContext's commands.
     */
    fun operate(params: String?, callbackId: String?) {
        // An empty id from unreadable params matches no player, so the request fails here.
        val playerContext = players[playerId(params)]
        if (playerContext == null) {
            answer("operateVideoPlayer", false, callbackId)
            return
        }
        try {
            // params cannot be null here, because a null gives an empty id and no player. Errors
            // from JSON parsing and from dispatching both become a fail answer.
            playerContext.dispatchJsCommand(JSONObject(params!!))
            answer("operateVideoPlayer", true, callbackId)
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "operateVideoPlayer: ${e.message}")
            answer("operateVideoPlayer", false, callbackId)
        }
    }

    /**
     * The page is hidden: players that pause for native screens pause.
     */
    fun pause() {
        players.values.forEach {
            // The flag is set on every player, including ones that are not playing. Only a player
            // that is playing and whose options pass autoPauseIfOpenNative is actually paused.
            it.setExtraBoolean(IS_ACTIVITY_PAUSED, true)
            if (it.isPlaying() && autoPauseIfOpenNative(it.getPlayerOptions())) it.pause()
        }
    }

    fun resume() {
        // resume only clears the flag and does not restart playback.
        players.values.forEach { it.setExtraBoolean(IS_ACTIVITY_PAUSED, false) }
    }

    /**
     * The page is gone (it destroys its web views when it leaves the window): its players are
     * released, and then it no longer keeps them running.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Each player is released before the map is cleared. Later remove or operate requests
        // therefore answer fail.
        players.values.forEach { it.release() }
        players.clear()
        VideoServerState.stop()
    }

    private fun removePlayer(playerContext: PlayerContext) {
        // If no child carries the tag, the view step is skipped and the context is still released.
        findViewWithTag<VideoPlayer>(playerContext.getPlayerId())?.let { removeView(it) }
        playerContext.release()
    }

    /**
     * position is given in dp and each value goes through dp2pixels. A missing position or field
     * becomes 0, so options without position give a 0×0 view at the top-left corner.
     */
    private fun layoutParams(options: PlayerOptions): LayoutParams {
        val position = options.position
        return LayoutParams(
            position?.width?.let { context.dp2pixels(it) }.orZero(),
            position?.height?.let { context.dp2pixels(it) }.orZero()
        ).apply {
            leftMargin = position?.left?.let { context.dp2pixels(it) }.orZero()
            topMargin = position?.top?.let { context.dp2pixels(it) }.orZero()
        }
    }

    private fun parse(params: String?): PlayerOptions? {
        return try {
            // Malformed JSON throws, and the catch turns it into null.
            gson.fromJson(params, PlayerOptions::class.java)
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "bad video player params: ${e.message}")
            null
        }
    }

    private fun playerId(params: String?): String {
        return try {
            // A null input is parsed as an empty object. optString returns an empty string when
            // the key is absent.
            JSONObject(params ?: "{}").optString("videoPlayerId")
        } catch (e: Exception) {
            ""
        }
    }

    private fun answer(event: String, ok: Boolean, callbackId: String?) {
        // For example, a failed remove sends {"errMsg":"removeVideoPlayer:fail"}.
        val result = JSONObject().put("errMsg", if (ok) "$event:ok" else "$event:fail")
        pageView.invokeCallbackHandler(callbackId, result.toString())
    }

    companion object {
        private const val TAG = "VideoPlayerContainer"
        /**
         * The extra key that pause sets and resume clears on each PlayerContext.
         */
        private const val IS_ACTIVITY_PAUSED = "isActivityPaused"
    }
}
