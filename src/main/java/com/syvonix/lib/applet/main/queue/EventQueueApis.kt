package com.syvonix.lib.applet.main.queue

/**
 * The API events that run one at a time through the event queue.
 */
internal object EventQueueApis {

    fun getApis(): Collection<String> = listOf("switchTab")
}
