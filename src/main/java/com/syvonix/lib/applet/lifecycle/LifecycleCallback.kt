package com.syvonix.lib.applet.lifecycle

/**
 * Told when the applet activity comes to the foreground and leaves it.
 */
interface LifecycleCallback {

    /**
     * Called on each move to RESUMED, after the observers hear it.
     */
    fun onResume()

    /**
     * Called only when RESUMED drops back to STARTED; stop and destroy are not told here.
     */
    fun onPause()
}
