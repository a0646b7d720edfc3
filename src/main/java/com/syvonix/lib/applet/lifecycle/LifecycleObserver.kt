package com.syvonix.lib.applet.lifecycle

/**
 * Follows the applet activity's lifecycle through its LifecycleRegistry; every step is optional.
 */
abstract class LifecycleObserver {

    /**
     * Both onCreate and onStop follow a move to CREATED; the previous state decides which one
     * runs.
     */
    open fun onCreate() {}

    open fun onStart() {}

    open fun onResume() {}

    open fun onPause() {}

    open fun onStop() {}

    open fun onDestroy() {}
}

typealias Paint2 = LifecycleObserver
