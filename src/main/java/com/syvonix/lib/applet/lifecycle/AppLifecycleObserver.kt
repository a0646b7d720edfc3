/*
 * Writes a debug trace for each lifecycle step from start to destroy once added to a
 * LifecycleRegistry; onCreate is not overridden, so creation goes unlogged.
 */
package com.syvonix.lib.applet.lifecycle

import com.syvonix.lib.applet.client.FinAppTrace

/**
 * Logs the running applet's lifecycle.
 */
class AppLifecycleObserver : LifecycleObserver() {

    override fun onStart() {
        FinAppTrace.d(TAG, "onStart")
    }

    override fun onResume() {
        FinAppTrace.d(TAG, "onResume")
    }

    /**
     * The registry calls this only when moving from RESUMED back to STARTED; other moves to
     * STARTED call onStart.
     */
    override fun onPause() {
        FinAppTrace.d(TAG, "onPause")
    }

    override fun onStop() {
        FinAppTrace.d(TAG, "onStop")
    }

    override fun onDestroy() {
        FinAppTrace.d(TAG, "onDestroy")
    }

    companion object {
        private const val TAG = "AppLifecycle"
    }
}
