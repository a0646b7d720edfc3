package com.syvonix.lib.applet.main.startup

/**
 * How far the applet's service has come: started once its start event has arrived.
 */
class ServiceState {

    /**
     * Volatile so that isStarted sees onStarted from any thread.
     */
    @Volatile
    private var started = false

    fun isStarted(): Boolean = started

    fun onStarted() {
        started = true
    }
}
