package com.syvonix.lib.applet.media.video

/**
 * Follows one player, called on the main thread; VideoPlayer's controls are one.
 */
interface PlayerListener {
    fun onPrepared()

    fun onStateChanged(state: Int)

    /**
     * Times are in ms.
     */
    fun onTimeUpdate(position: Int, duration: Int)

    /**
     * The video's size, once the engine knows it.
     */
    fun onVideoSizeChanged(width: Int, height: Int)
}
