package com.syvonix.lib.applet.media.video.server

/**
 * Whether the players may be driven; VideoPlayerContainer starts it when a page sets it up.
 */
object VideoServerState {

    @Volatile
    private var running = false

    fun isRunning(): Boolean = running

    fun start() {
        running = true
    }
}
