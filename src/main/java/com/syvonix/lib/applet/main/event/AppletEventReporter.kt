/*
 * Wraps each reported app id, event name and timestamp in an AppletEvent and records it on one
 * AppletPerformanceTracker, either plainly or tagged with a sub-package name.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.performance.AppletPerformanceTracker

class AppletEventReporter : AppletEventSink {

    /**
     * Built on first use, then shared by both report methods, so every event reaches the same
     * tracker.
     */
    val finAppletPerformanceProfiler by lazy {
        AppletPerformanceTracker()
    }

    fun reportEvent(appId: String, eventName: String, timestamp: Long) {
        AppletEvent(appId, eventName, timestamp).also {
            finAppletPerformanceProfiler.record(it)
        }
    }

    fun reportPackEvent(appId: String, packName: String, eventName: String, timestamp: Long) {
        AppletEvent(appId, eventName, timestamp).also {
            finAppletPerformanceProfiler.recordSubPackage(it, packName)
        }
    }

}
