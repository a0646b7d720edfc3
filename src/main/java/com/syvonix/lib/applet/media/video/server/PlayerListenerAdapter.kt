package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.PlayerListener

/**
 * A PlayerListener that ignores everything; override what you need.
 */
open class PlayerListenerAdapter : PlayerListener {
    /**
     * The bodies are empty rather than abstract, so a subclass that overrides nothing still
     * compiles and hears nothing.
     */
    override fun onPrepared() {
    }

    override fun onStateChanged(state: Int) {
    }

    override fun onTimeUpdate(position: Int, duration: Int) {
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }
}
