/*
 * Data class pairing an event's name, key and priority flag with the handler that handle()
 * delegates to.
 */
package com.syvonix.lib.applet.main.queue

internal data class FinAppletApiEvent(
    val name: String,
    val key: String,
    val isKeyEvent: Boolean,
    val handler: FinAppletApiEventHandler,
) {

    fun handle() = handler.handle(this)
}
