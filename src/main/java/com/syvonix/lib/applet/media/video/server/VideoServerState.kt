package com.syvonix.lib.applet.media.video.server

import java.util.concurrent.atomic.AtomicInteger

/**
 * Whether the players may be driven: while a page that set up its video players
 * (VideoPlayerContainer) is not yet gone.
 */
object VideoServerState {

    /**
     * This is a count, not a flag: the state stays running until every page that called start has
     * also called stop.
     */
    private val pages = AtomicInteger()

    fun isRunning(): Boolean = pages.get() > 0

    fun start() {
        pages.incrementAndGet()
    }

    fun stop() {
        pages.decrementAndGet()
    }
}
