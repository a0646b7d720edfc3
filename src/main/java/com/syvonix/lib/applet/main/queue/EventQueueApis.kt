package com.syvonix.lib.applet.main.queue

/**
 * The API events that run one at a time through the event queue. None does yet: every event runs
 * at once through its caller's fallback.
 */
internal object EventQueueApis {

    /**
     * Empty, so every membership check against it is false.
     */
    fun getApis(): Collection<String> = emptyList()
}
