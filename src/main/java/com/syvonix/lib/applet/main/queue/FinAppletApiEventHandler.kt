/*
 * Runs an event; returning true keeps it in flight until cancelled by key.
 */
package com.syvonix.lib.applet.main.queue

internal interface FinAppletApiEventHandler {
    fun handle(event: FinAppletApiEvent): Boolean
}
