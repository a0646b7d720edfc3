package com.syvonix.lib.applet.main.event

/**
 * Receives the loading events of an applet; events flagged removed also move the loader state.
 */
interface AppletEventCallback {
    fun onStateChanged(eventName: String, removed: Boolean)
}
