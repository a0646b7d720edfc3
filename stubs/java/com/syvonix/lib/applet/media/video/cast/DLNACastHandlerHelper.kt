/*
 * Stand-in for the DLNA casting layer behind the video player's cast popup. DLNA renderers are
 * devices on the network that can't be had here, so this is a plain renderer in the process: the
 * device search finds one MediaRenderer; cast keeps the video on it, and play, seekTo and release
 * act on its state (position in ms, playing). Like a device on the network, it answers after the
 * call has returned, on the main thread.
 */
package com.syvonix.lib.applet.media.video.cast

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import com.syvonix.lib.applet.ui.util.MainHandler

object DLNACastHandlerHelper {

    private val handler = DLNACastHandler()

    fun getDLNACastHandler(): DLNACastHandler = handler
}

class DLNACastHandler {

    private val device = CastMediaDevice("uuid:stand-in-renderer", "Stand-in renderer", "MediaRenderer")

    /**
     * The video cast to the device; null when nothing is cast.
     */
    var video: CastVideo? = null
        private set

    var position = 0L
        private set

    var isPlaying = false
        private set

    private var deviceListener: OnCastMediaDeviceRegistryListener? = null
    private var castListener: DLNACastEventListener? = null
    private var playListener: DLNAPlayEventListener? = null
    private var seekToListener: DLNASeekToEventListener? = null

    fun init(context: Context) {
    }

    fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
        deviceListener = listener
    }

    fun registerActionCallbacks(
        cast: DLNACastEventListener,
        pause: DLNAPauseEventListener,
        play: DLNAPlayEventListener,
        seekTo: DLNASeekToEventListener,
        stop: DLNAStopEventListener
    ) {
        castListener = cast
        playListener = play
        seekToListener = seekTo
    }

    fun bindCastService(context: Context) {
    }

    fun unbindCastService(context: Context) {
    }

    fun searchDevice() {
        later { deviceListener?.onDeviceAdded(device) }
    }

    /**
     * The device holds the video from its start, not playing yet.
     */
    fun cast(device: CastMediaDevice, video: CastVideo) {
        val listener = castListener
        if (device.id != this.device.id) {
            later { listener?.onFailed("No device ${device.id}") }
            return
        }
        this.video = video
        position = 0L
        isPlaying = false
        later { listener?.onSuccess(video.path) }
    }

    fun play() {
        val listener = playListener
        if (video == null) {
            later { listener?.onFailed(NOTHING_CAST) }
            return
        }
        isPlaying = true
        later { listener?.onSuccess(null) }
    }

    fun seekTo(position: Long) {
        val listener = seekToListener
        if (video == null) {
            later { listener?.onFailed(NOTHING_CAST) }
            return
        }
        this.position = position
        later { listener?.onSuccess(position) }
    }

    /**
     * The device stops and drops the video; no answers follow.
     */
    fun release() {
        video = null
        position = 0L
        isPlaying = false
        deviceListener = null
        castListener = null
        playListener = null
        seekToListener = null
    }

    private fun later(answer: () -> Unit) {
        MainHandler.getHandler().post(answer)
    }

    private companion object {
        const val NOTHING_CAST = "Nothing is cast to the device"
    }
}
