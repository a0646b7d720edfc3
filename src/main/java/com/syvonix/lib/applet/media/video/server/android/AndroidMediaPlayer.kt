/*
 * Adapts android.media.MediaPlayer to the AbsFinMediaPlayer contract by passing commands to one
 * owned MediaPlayer and routing its callbacks back to playerListener, with this wrapper as the
 * source. Listeners are attached at construction and detached on release. Many commands catch
 * exceptions and report them through playerListener.onError instead of throwing. The last
 * buffering percentage is cached for polling, and playback speed is read or changed only on API 23
 * and up.
 */
package com.syvonix.lib.applet.media.video.server.android

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer

class AndroidMediaPlayer : AbsFinMediaPlayer(),
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener,
    MediaPlayer.OnSeekCompleteListener {

    /**
     * The player is created with the wrapper and released in release(), and no further calls on it
     * are valid after that.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Holds the latest percent from onBufferingUpdate and stays 0 until the first update.
     */
    private var bufferedPercent = 0

    /**
     * setOptions runs before the listeners are attached. Callbacks that arrive while
     * playerListener is null are dropped by the safe calls.
     */
    init {
        setOptions()
        attachListeners(this)
    }

    override fun setOptions() {

    }

    override fun setDisplay(holder: SurfaceHolder?) {
        try {
            mediaPlayer.setDisplay(holder)
        } catch (e: Exception) {
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun getCurrentPosition(): Int {
        return mediaPlayer.currentPosition
    }

    override fun getDuration(): Int {
        return mediaPlayer.duration
    }

    override fun getVideoHeight(): Int {
        return mediaPlayer.videoHeight
    }

    override fun getVideoWidth(): Int {
        return mediaPlayer.videoWidth
    }

    override fun isLooping(): Boolean {
        return mediaPlayer.isLooping
    }

    override fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    override fun onCompletion(mp: MediaPlayer) {
        playerListener?.onCompletion(this)
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
     * afterwards.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        playerListener?.onError(this, what, extra)
        return true
    }

    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        playerListener?.onInfo(this, what, extra)
        return true
    }

    /**
     * Scans the track list for a video track; if reading the list throws, it answers false, the
     * same as for audio-only media.
     */
    private fun hasVideoTrack(): Boolean {
        try {
            val trackInfo = mediaPlayer.trackInfo
            for (track in trackInfo) {
                if (track.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    return true
                }
            }
        } catch (e: Exception) {

        }
        return false
    }

    override fun onPrepared(mp: MediaPlayer) {
        playerListener?.onPrepared(this)
        // When no video track is found, a rendering-start info is sent right after prepared, since
        // no video frame will be rendered to raise it.
        if (!hasVideoTrack()) {
            playerListener?.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        }
    }

    override fun onSeekComplete(mp: MediaPlayer) {
        playerListener?.onSeekComplete(this)
    }

    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        // The callback arguments are ignored and the size is re-read from the player. A 0 in
        // either dimension sends nothing.
        val widthPar = mp.videoWidth
        val heightPar = mp.videoHeight
        if (widthPar != 0 && heightPar != 0) {
            playerListener?.onVideoSizeChanged(widthPar, heightPar)
        }
    }

    /**
     * Only IllegalStateException, which is thrown when pause is not allowed in the current state,
     * becomes onError; other exceptions reach the caller, and prepare, prepareAsync, start and
     * stop work the same way.
     */
    override fun pause() {
        try {
            mediaPlayer.pause()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun prepare() {
        try {
            mediaPlayer.prepare()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun prepareAsync() {
        try {
            mediaPlayer.prepareAsync()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun release() {
        // Listeners are removed first, so no MediaPlayer callback arrives after release. stop()
        // must come before release() because a released player cannot be stopped.
        attachListeners(null)
        stop()
        mediaPlayer.release()
    }

    override fun reset() {
        mediaPlayer.reset()
    }

    override fun setAudioStreamType(streamType: Int) {
        mediaPlayer.setAudioStreamType(streamType)
    }

    override fun setDataSource(context: Context, path: String?, headers: MutableMap<String, String>?) {
        try {
            // Uri.parse turns the path into the URI that MediaPlayer expects, and any failure
            // here, including on the path, goes to onError instead of being thrown.
            mediaPlayer.setDataSource(context, Uri.parse(path), headers)
        } catch (e: Exception) {
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun setDataSource(fd: AssetFileDescriptor?) {
        if (fd == null) {
            playerListener?.onError(this, message = "AssetFileDescriptor object is null")
        } else {
            try {
                // Offset and length limit playback to the asset's slice of the descriptor's file.
                mediaPlayer.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            } catch (e: Exception) {
                playerListener?.onError(this, message = e.localizedMessage)
            }
        }
    }

    override fun setLooping(isLooping: Boolean) {
        mediaPlayer.isLooping = isLooping
    }

    override fun setSurface(surface: Surface?) {
        try {
            mediaPlayer.setSurface(surface)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun setVolume(v1: Float, v2: Float) {
        mediaPlayer.setVolume(v1, v2)
    }

    override fun start() {
        try {
            mediaPlayer.start()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun stop() {
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun getTag(): String? = "MediaPlayer"

    override fun getBufferedPercentage(): Int {
        return bufferedPercent
    }

    /**
     * 该功能不支持
     */
    override fun getTcpSpeed(): Long {
        return 0
    }

    /**
     * Shared by init and release: passing this registers all seven callbacks, and passing null
     * clears them together.
     */
    private fun attachListeners(listener: AndroidMediaPlayer?) {
        mediaPlayer.setOnBufferingUpdateListener(listener)
        mediaPlayer.setOnCompletionListener(listener)
        mediaPlayer.setOnErrorListener(listener)
        mediaPlayer.setOnInfoListener(listener)
        mediaPlayer.setOnPreparedListener(listener)
        mediaPlayer.setOnSeekCompleteListener(listener)
        mediaPlayer.setOnVideoSizeChangedListener(listener)
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        bufferedPercent = percent
        // The value is cached before forwarding, so getBufferedPercentage agrees with what
        // listeners were just told.
        playerListener?.onBufferingUpdate(this, percent)
    }

    override fun seekTo(time: Long) {
        try {
            // SEEK_CLOSEST exists from API 26 and seeks to the exact position; older versions take
            // an Int millisecond position.
            if (Build.VERSION.SDK_INT >= 26) {
                mediaPlayer.seekTo(time, MediaPlayer.SEEK_CLOSEST)
            } else {
                mediaPlayer.seekTo(time.toInt())
            }
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, message = e.localizedMessage)
        }
    }

    override fun setAudioAttributes(attributes: AudioAttributes) {
        mediaPlayer.setAudioAttributes(attributes)
    }

    override fun getSpeed(): Float {
        // Older devices, a failed read and a reported speed of 0 all give the normal rate of 1.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                val params = mediaPlayer.playbackParams
                val speed = params.speed
                if (speed != 0f) {
                    return speed
                }
            } catch (e: Exception) {

            }
        }
        return 1f
    }

    override fun setSpeed(speed: Float) {
        // Below API 23 the call does nothing. On failure the error is reported with -1 for both
        // what and extra, plus the message.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                val params = mediaPlayer.playbackParams
                // The current params are read and only their speed is changed, so their other
                // settings are kept.
                mediaPlayer.playbackParams = params.setSpeed(speed)
            } catch (e: Exception) {
                playerListener?.onError(this, -1, -1, e.localizedMessage)
            }
        }
    }

    companion object {

    }
}
