package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.profiler.FinAppletPerformanceProfiler

/**
 * Forwards events to a profiler that is created lazily, on the first report.
 */
class AppletEventReporter : AppletEventSink {

    val finAppletPerformanceProfiler by lazy {
        FinAppletPerformanceProfiler()
    }

    fun reportEvent(appId: String, eventName: String, timestamp: Long) {
        AppletEvent(appId, eventName, timestamp).also {
            finAppletPerformanceProfiler.log(it)
        }
    }

    /**
     * Same as reportEvent, but logs the event under the given pack name.
     */
    fun reportPackEvent(appId: String, packName: String, eventName: String, timestamp: Long) {
        AppletEvent(appId, eventName, timestamp).also {
            finAppletPerformanceProfiler.log(it, packName)
        }
    }

}
