/*
 * Declares the events the SDK records for applets. Each event carries the same identity fields
 * (applet id, version, sequence, gray flag, framework version, organisation id and API url) plus
 * fields of its own. loadReportEvents and saveReportEvents take the API server, and loading also
 * takes a limit. recordLaunchEvent is the one default method: it parses its string duration and
 * forwards to reportAppletStart with desc and time put into that method's order. For example
 * "1200" becomes 1200L, while "" or "abc" becomes 0.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

/**
 * Records what happens to applets, for the store servers' statistics, and keeps the events until
 * they are reported.
 */
interface EventRecorder {

    /**
     * Hears about the events reported.
     */
    interface ReportCallback

    /**
     * Generic in T, so any ReportCallback subtype can be registered directly.
     */
    fun <T : ReportCallback> registerCallback(callback: T)

    /**
     * The result is nullable, so callers must handle null as well as an empty list.
     */
    fun loadReportEvents(apiServer: String, limit: Int): List<ReportEvent>?

    fun saveReportEvents(apiServer: String, events: List<ReportEvent>)

    /**
     * Here time comes before desc, while recordLaunchEvent takes desc first. Callers passing
     * positional arguments must follow each method's own order.
     */
    fun reportAppletStart(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, time: Long, desc: String, duration: Long, startType: String, path: String
    )

    /**
     * A launch as the launch page records it: desc tells how it went and duration how long it
     * took in milliseconds, blank when not measured (recorded as 0).
     */
    fun recordLaunchEvent(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, desc: String, duration: String, time: Long, startType: String, path: String
    ) = reportAppletStart(
        appletId, appletVersion, sequence, grayVersion, frameworkVersion, organId, apiUrl, time, desc,
        duration.toLongOrNull() ?: 0L, startType, path
    )

    fun reportPageShow(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, pageId: String, pagePath: String, time: Long
    )

    fun reportPageHide(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, pageId: String, pagePath: String, time: Long
    )

    /**
     * desc carries the text describing why the start failed.
     */
    fun reportAppletStartFail(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, desc: String, time: Long
    )

    fun reportSandboxCrash(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, desc: String, time: Long
    )

    fun reportAppletClose(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, time: Long, duration: Long, elapsed: Long, path: String
    )

    fun reportAccessException(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, url: String, desc: String, time: Long
    )

    /**
     * payload is a String, so monitor data must arrive already serialised.
     */
    fun reportApmMonitor(
        appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, eventType: String, eventName: String, time: Long, payload: String
    )
}
