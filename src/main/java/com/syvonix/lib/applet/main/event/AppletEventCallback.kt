package com.syvonix.lib.applet.main.event

/**
 * Receives state changes for an applet, keyed by appId.
 */
interface AppletEventCallback {
    fun onStateChanged(appId: String, newStatus: Boolean)
}
