/*
 * Stand-in for the DLNA casting layer behind the video player's cast popup. DLNA is a device
 * protocol that can't be had here: the device search finds no devices, so nothing is ever cast;
 * every action on the (absent) device answers onFailed.
 */
package com.syvonix.lib.applet.media.video.cast

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener

object DLNACastHandlerHelper {

    private val handler = DLNACastHandler()

    fun getDLNACastHandler(): DLNACastHandler = handler
}

class DLNACastHandler {

    private var castListener: DLNACastEventListener? = null
    private var playListener: DLNAPlayEventListener? = null
    private var seekToListener: DLNASeekToEventListener? = null

    fun init(context: Context) {
    }

    /**
     * No device is ever added.
     */
    fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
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
    }

    fun cast(device: CastMediaDevice, video: CastVideo) {
        castListener?.onFailed(NO_DEVICE)
    }

    fun play() {
        playListener?.onFailed(NO_DEVICE)
    }

    fun seekTo(position: Long) {
        seekToListener?.onFailed(NO_DEVICE)
    }

    fun release() {
        castListener = null
        playListener = null
        seekToListener = null
    }

    private companion object {
        const val NO_DEVICE = "No cast device"
    }
}
