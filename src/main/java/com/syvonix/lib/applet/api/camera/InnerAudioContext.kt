/*
 * Wraps one MediaPlayer per audio context and reports its life cycle to the activity as JSON
 * "onInnerAudio" events tagged with contextId. Public calls (play, pause, stop, seek, destroy)
 * update a shared set of boolean flags and drive the player. Listeners registered once in
 * initPlayer react to asynchronous player callbacks by flipping the same flags and emitting
 * events. Preparation is always asynchronous, so playback starts either from the prepared listener
 * or from a later play() once prepared is true. While audio plays, a 200 ms main-thread runnable
 * sends time updates, and each update checks endTime to notify the PositionListener.
 */
package com.syvonix.lib.applet.api.camera

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.MainHandler
import org.json.JSONObject

/**
 * startTime is in seconds, since seek multiplies it by 1000. endTime is compared against the
 * current position in seconds. volume is applied equally to the left and right channels.
 */
class InnerAudioContext(
    private val activity: FinAppHomeActivity,
    val contextId: String,
    private var src: String,
    private var startTime: Double,
    private var autoplay: Boolean,
    private var playOnPrepare: Boolean,
    private var looping: Boolean,
    private var volume: Float,
    private var playbackRate: Float,
    private var endTime: Long?,
    private var endListener: PositionListener?
) {

    /**
     * Invoked from emitTimeUpdate whenever the reported position is at or past endTime. It can
     * fire on every tick after that point, because nothing clears endTime once it has fired.
     */
    interface PositionListener {
        fun onReached()
    }

    /**
     * Created once per context and reused across sources through reset(). Only destroy() releases
     * it.
     */
    private val player = MediaPlayer()
    private var progressTimer: Runnable? = null

    /**
     * These flags stand in for the player state. resetState clears all of them, together with
     * bufferedPercent, whenever a new source is loaded.
     */
    private var prepared = false
    private var started = false
    private var paused = false
    private var stopped = false
    private var released = false
    /**
     * Last buffering percentage reported, from 0 to 100. It scales the duration into the buffered
     * seconds of a time update.
     */
    private var bufferedPercent = 0
    private var completed = false
    private var errored = false

    init {
        initPlayer()
    }

    /**
     * Stores every argument as the new configuration, then either reloads the player or resumes
     * the current one. A reload resets the flags and prepares asynchronously, so playback begins
     * in the prepared listener. Otherwise paused is cleared, and start happens immediately only if
     * the player is already prepared and autoplay or playOnPrepare is set.
     */
    fun play(
        src: String,
        autoplay: Boolean,
        playOnPrepare: Boolean,
        startTime: Double,
        looping: Boolean,
        volume: Float,
        playbackRate: Float,
        endTime: Long?
    ) {
        try {
            if (released) {
                FinAppTrace.d(TAG, "play $released")
                return
            }
            // Captured before being overwritten, so that a changed source can be detected below.
            val preSrc = this.src
            this.autoplay = autoplay
            this.playOnPrepare = playOnPrepare
            this.src = src
            this.startTime = startTime
            this.looping = looping
            this.volume = volume
            this.playbackRate = playbackRate
            this.endTime = endTime

            // For example, calling play with the same src after stop() still reloads, because
            // stopped is true. stop() already reset the player to idle, so it has to be given its
            // data source and prepared again.
            if (src != preSrc || stopped || completed || errored) {
                when {
                    stopped -> FinAppTrace.d(TAG, "play, previous state:stopped")
                    completed -> FinAppTrace.d(TAG, "play, previous state:completion)")
                    errored -> FinAppTrace.d(TAG, "play, previous state:error")
                    else -> FinAppTrace.d(TAG, "play（change src）")
                }
                // 初始化状态
                resetState()
                // 切换音频源
                player.reset()
                player.setDataSource(this.src)
                player.prepareAsync()
                emitWaiting()
            } else {
                // Clearing paused here also lets a player that is still preparing start when the
                // prepared listener runs.
                paused = false
                if ((autoplay || playOnPrepare) && prepared) {
                    FinAppTrace.d(TAG, "play")
                    startPlayback()
                }
            }
            // Applied on both branches so that looping, volume and speed changes take effect even
            // without a reload. Setting the speed needs PlaybackParams, which is only available
            // from API 23 (M).
            player.isLooping = looping
            player.setVolume(volume, volume)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                player.playbackParams = PlaybackParams().setSpeed(playbackRate)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Progress updates are cancelled even when the rest of the call is ignored. paused is set
     * before isPlaying is checked, so pausing during preparation keeps the prepared listener from
     * auto-starting. onPause and a time update are sent only if audio was actually playing.
     */
    fun pause() {
        cancelProgressUpdates()
        if (paused || stopped || released) return
        paused = true
        try {
            if (player.isPlaying) {
                FinAppTrace.d(TAG, "pause")
                try {
                    player.pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                emitPause()
                emitTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * stopped stays true until the next play() reloads the source. The player is reset even if it
     * never started, which clears its data source, so any later playback must prepare again.
     */
    fun stop() {
        cancelProgressUpdates()
        if (stopped || released) return
        stopped = true
        try {
            if (started) {
                FinAppTrace.d(TAG, "stop")
                try {
                    player.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                emitStop()
                emitTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        player.reset()
    }

    /**
     * position is in seconds and is truncated to whole milliseconds, so 12.3456 s becomes 12345
     * ms. onSeeking is sent right away, and onSeeked follows from the seek-complete listener.
     */
    fun seek(position: Double) {
        if (stopped || released) {
            return
        }
        FinAppTrace.d(TAG, "seekTo ${position}s")
        try {
            player.seekTo((position * 1000).toInt())
            emitSeeking()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * released is set first, so every later play, pause, stop or seek call returns early. An
     * exception from stop() is swallowed so that release() still runs.
     */
    fun destroy() {
        FinAppTrace.d(TAG, "destroy")
        cancelProgressUpdates()
        released = true
        try {
            player.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        player.release()
    }

    /**
     * Runs once from init. It sets the music stream attributes, registers listeners that turn
     * player callbacks into flags and events, and begins asynchronous preparation if a source was
     * given at construction.
     */
    private fun initPlayer() {
        try {
            val audioAttrs =
                AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
            player.setAudioAttributes(audioAttrs)
            player.setOnInfoListener { mp, what, extra ->
                FinAppTrace.d(TAG, "onInfo $mp, $what, $extra")
                when (what) {
                    // Info code 701 is forwarded as a waiting event; every other info code is only
                    // logged.
                    701 -> emitWaiting()
                }
                true
            }
            // The first time update publishes the duration. After that, a positive startTime is
            // seeked to, and playback starts if requested and not blocked by an earlier pause().
            player.setOnPreparedListener { mp ->
                FinAppTrace.d(TAG, "OnPrepared $mp")
                prepared = true
                emitTimeUpdate()
                emitCanPlay()
                if (startTime > 0) {
                    seek(startTime)
                }
                if ((autoplay || playOnPrepare) && !paused) {
                    startPlayback()
                }
            }
            player.setOnBufferingUpdateListener { mp, percent ->
                FinAppTrace.d(TAG, "OnBufferingUpdate $mp, $percent")
                // Only a change in percentage produces an event, which avoids duplicate time
                // updates.
                if (bufferedPercent != percent) {
                    bufferedPercent = percent
                    emitTimeUpdate()
                }
            }
            player.setOnCompletionListener { mp ->
                FinAppTrace.d(TAG, "onCompletion $mp")
                // Setting completed makes the next play() reload the source instead of only
                // calling start.
                completed = true
                cancelProgressUpdates()
                emitEnded()
            }
            player.setOnSeekCompleteListener {
                FinAppTrace.d(TAG, "onSeekComplete $it")
                emitSeeked()
            }
            player.setOnErrorListener { mp, what, extra ->
                FinAppTrace.e(TAG, "onError $mp, $what, $extra")
                errored = true
                cancelProgressUpdates()
                // extra is checked first; what is consulted only when extra matches none of the
                // listed cases. Returning true marks the error as handled, so MediaPlayer does not
                // go on to call the completion listener.
                val (errCode, errMsg) = when (extra) {
                    MediaPlayer.MEDIA_ERROR_TIMED_OUT -> Pair(10001, "MEDIA_ERROR_TIMED_OUT")
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> Pair(10004, "MEDIA_ERROR_MALFORMED")
                    MediaPlayer.MEDIA_ERROR_IO -> Pair(10003, "MEDIA_ERROR_IO")
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> Pair(10004, "MEDIA_ERROR_UNSUPPORTED")
                    else -> when (what) {
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> Pair(10001, "MEDIA_ERROR_SERVER_DIED")
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> Pair(-1, "MEDIA_ERROR_UNKNOWN")
                        else -> Pair(-1, "ERROR_UNKNOWN")
                    }
                }
                reportError(errCode, errMsg)
                true
            }
            // 设置播放选项
            player.isLooping = looping
            player.setVolume(volume, volume)
            // Without a source at construction, the player stays idle until play() supplies one.
            if (src.isNotEmpty()) {
                player.setDataSource(src)
                player.prepareAsync()
                emitWaiting()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    player.playbackParams = PlaybackParams().setSpeed(playbackRate)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * start is called only when the player is not already playing, so repeated play() calls do not
     * duplicate onPlay events or timers. A successful start also clears errored.
     */
    private fun startPlayback() {
        try {
            if (!player.isPlaying) {
                FinAppTrace.d(TAG, "start")
                player.start()
                started = true
                errored = false
                emitPlay()
                scheduleProgressUpdates()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancels any previous runnable and builds a fresh one, so only one chain of 200 ms ticks
     * exists at a time. Each tick re-posts itself through the progressTimer field. Nulling that
     * field in cancelProgressUpdates therefore ends the chain, even if a tick is running at that
     * moment.
     */
    private fun scheduleProgressUpdates() {
        cancelProgressUpdates()
        if (progressTimer == null) {
            progressTimer = object : Runnable {
                override fun run() {
                    if (player.isPlaying) {
                        emitTimeUpdate()
                    }
                    progressTimer?.let {
                        MainHandler.getHandler().postDelayed(it, 200)
                    }
                }
            }
        }
        progressTimer?.let {
            MainHandler.getHandler().postDelayed(it, 200)
        }
    }

    private fun cancelProgressUpdates() {
        progressTimer?.let {
            MainHandler.getHandler().removeCallbacks(it)
        }
        progressTimer = null
    }

    /**
     * Called before a new source is loaded, so that an old stop, completion or error state cannot
     * force yet another reload.
     */
    private fun resetState() {
        started = false
        paused = false
        stopped = false
        completed = false
        errored = false
        bufferedPercent = 0
        prepared = false
    }

    private fun reportError(errCode: Int, errMsg: String) {
        val obj = JSONObject()
        obj.put("errCode", errCode)
        obj.put("errMsg", errMsg)
        sendEvent("onError", obj)
    }

    private fun emitCanPlay() {
        sendEvent("onCanplay")
    }

    private fun emitPlay() {
        sendEvent("onPlay")
    }

    private fun emitSeeked() {
        sendEvent("onSeeked")
    }

    private fun emitSeeking() {
        sendEvent("onSeeking")
    }

    /**
     * Converts milliseconds to seconds and clamps negative values to 0, since duration is negative
     * when unknown. For example, a duration of 200000 ms with bufferedPercent 40 reports duration
     * 200.0 and buffered 80.0.
     */
    private fun emitTimeUpdate() {
        val duration = player.duration
        val progress = player.currentPosition
        val durationSec = duration.coerceAtLeast(0).toFloat() / 1000
        val progressSec = progress.coerceAtLeast(0).toFloat() / 1000
        val obj = JSONObject()
        obj.put("duration", durationSec)
        obj.put("currentTime", progressSec)
        obj.put("paused", !player.isPlaying)
        obj.put("buffered", durationSec * (bufferedPercent / 100f))
        sendEvent("onTimeUpdate", obj)
        val endTime = this.endTime
        // Reaching endTime only notifies the listener; playback is not paused here.
        if (endTime != null && progressSec >= endTime) {
            endListener?.onReached()
        }
    }

    private fun emitStop() {
        sendEvent("onStop")
    }

    private fun emitPause() {
        sendEvent("onPause")
    }

    private fun emitWaiting() {
        sendEvent("onWaiting")
    }

    private fun emitEnded() {
        sendEvent("onEnded")
    }

    /**
     * Every event is sent as one JSON string holding method, an optional data object and
     * innerAudioContextId, all on the single onInnerAudio channel.
     */
    private fun sendEvent(method: String, data: JSONObject? = null) {
        val resObj = JSONObject()
        resObj.put("method", method)
        if (data != null) {
            resObj.put("data", data)
        }
        resObj.put("innerAudioContextId", contextId)
        val event = resObj.toString()
        FinAppTrace.d(TAG, "onInnerAudio method:$method params:$event")
        activity.notifyServiceSubscribeHandler("onInnerAudio", event, 0)
    }

    companion object {
        private const val TAG = "InnerAudioContext"
    }

}
