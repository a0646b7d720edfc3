/*
 * Forwards applet start, page show and hide, start failure, sandbox crash, close, access-exception
 * and APM events from the applet process to the record calls reached through
 * FinAppHomeActivity.invokeAidlServerApi. Each report method takes the same path: get the current
 * activity from FinAppProcessClient, drop the event unless that activity is a FinAppHomeActivity
 * whose mFinAppInfo.appType is "release", and then call the matching record...Event inside the
 * block given to invokeAidlServerApi. Before that call, empty strings and negative sequences are
 * filled from the same mFinAppInfo. The class keeps no fields, and its callback and storage
 * members do nothing in this process.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.ifEmpty

/**
 * applet进程使用该EventRecorder
 */
class AppletEventReporter : EventRecorder {

    /**
     * Registration is a no-op: the callback is not stored, so a ReportCallback registered here is
     * never called by this recorder.
     */
    override fun <T : EventRecorder.ReportCallback> registerCallback(callback: T) {}

    /**
     * Always returns null, whatever apiServer and limit are, so callers get null rather than an
     * empty list and must handle that case.
     */
    override fun loadReportEvents(apiServer: String, limit: Int): List<ReportEvent>? {
        // applet进程中不做处理
        return null
    }

    /**
     * The events passed in are discarded; this recorder writes nothing anywhere for them.
     */
    override fun saveReportEvents(apiServer: String, events: List<ReportEvent>) {
        // applet进程中不做处理
    }

    /**
     * The grayVersion parameter is never read; the gray flag sent is always
     * mFinAppInfo.isGrayVersion. time, desc, duration, startType and path are passed on unchanged.
     * If FinAppProcessClient returns no activity, or one of another type, the safe cast yields
     * null and nothing is reported.
     */
    override fun reportAppletStart(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        desc: String,
        duration: Long,
        startType: String,
        path: String
    ) {
        (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)
            ?.also { activity ->
                val mFinAppInfo = activity.mFinAppInfo
                // Only appType "release" gets past this check; any other value, null included,
                // skips the report.
                if (mFinAppInfo.appType != "release") {
                    // This exits only the also lambda, and the method then returns normally, so a
                    // caller cannot tell a skipped event from a sent one.
                    return@also
                }
                // The name string and the block go to invokeAidlServerApi, and
                // recordAppletStartEvent is resolved against the receiver that block is given. The
                // fallbacks below are therefore computed only when invokeAidlServerApi runs the
                // block, not at the time of the report call.
                activity.invokeAidlServerApi("recordAppletStartEvent") {
                    try {
                        // Each string argument goes through the project's ifEmpty helper, with the
                        // running applet's value from mFinAppInfo as the fallback, so callers can
                        // leave ids and versions blank.
                        val finalAppId = appletId.ifEmpty { mFinAppInfo.appId }
                        val finalAppVersion = appletVersion.ifEmpty { mFinAppInfo.appVersion }
                        // A negative sequence counts as unset: -1 becomes mFinAppInfo.sequence,
                        // while 0 and any positive value are kept as given.
                        val finalSequence = if (sequence >= 0) sequence else mFinAppInfo.sequence
                        val finalFrameworkVersion = frameworkVersion.ifEmpty { mFinAppInfo.frameworkVersion }
                        // The organ id falls back to mFinAppInfo.groupId, which is a field with a
                        // different name on the info object.
                        val finalOrganId = organId.ifEmpty { mFinAppInfo.groupId }
                        // The API URL falls back to finStoreConfig.apiServer. If finStoreConfig or
                        // its apiServer is null, the fallback becomes an empty string, not null.
                        val finalApiUrl = apiUrl.ifEmpty { mFinAppInfo.finStoreConfig?.apiServer ?: "" }
                        recordAppletStartEvent(
                            finalAppId,
                            finalAppVersion,
                            finalSequence,
                            mFinAppInfo.isGrayVersion,
                            finalFrameworkVersion,
                            finalOrganId,
                            finalApiUrl,
                            time,
                            desc,
                            duration,
                            startType,
                            path
                        )
                    } catch (e: Exception) {
                        // An Exception thrown while the arguments are built or the event is
                        // recorded is printed and swallowed, so it does not escape the block.
                        e.printStackTrace()
                    }
                    // The block yields null on every path, whether the record call succeeded or an
                    // exception was caught.
                    null
                }
            }
    }

    /**
     * Reports a page becoming visible, with the same release check and fallbacks as
     * reportAppletStart. pageId, pagePath and time are forwarded as given, and the incoming
     * grayVersion is again replaced by mFinAppInfo.isGrayVersion.
     */
    override fun reportPageShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        time: Long
    ) {
        (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)
            ?.also { activity ->
                val mFinAppInfo = activity.mFinAppInfo
                if (mFinAppInfo.appType != "release") {
                    return@also
                }
                // The name passed here matches the record method called inside the block. Keep the
                // two in step if either one is renamed.
                activity.invokeAidlServerApi("recordPageShowEvent") {
                    try {
                        val finalAppId = appletId.ifEmpty { mFinAppInfo.appId }
                        val finalAppVersion = appletVersion.ifEmpty { mFinAppInfo.appVersion }
                        // The same rule applies: only sequence values below zero are replaced.
                        val finalSequence = if (sequence >= 0) sequence else mFinAppInfo.sequence
                        val finalFrameworkVersion = frameworkVersion.ifEmpty { mFinAppInfo.frameworkVersion }
                        val finalOrganId = organId.ifEmpty { mFinAppInfo.groupId }
                        val finalApiUrl = apiUrl.ifEmpty { mFinAppInfo.finStoreConfig?.apiServer ?: "" }
                        recordPageShowEvent(
                            finalAppId,
                            finalAppVersion,
                            finalSequence,
                            mFinAppInfo.isGrayVersion,
                            finalFrameworkVersion,
                            finalOrganId,
                            finalApiUrl,
                            pageId,
                            pagePath,
                            time
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    null
                }
            }
    }

    /**
     * Mirrors reportPageShow argument for argument, but goes through recordPageHideEvent. Nothing
     * here checks that a hide event was preceded by a matching show event.
     */
    override fun reportPageHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        time: Long
    ) {
        (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)
            ?.also { activity ->
                val mFinAppInfo = activity.mFinAppInfo
                if (mFinAppInfo.appType != "release") {
                    return@also
                }
                // This reaches the separate recordPageHideEvent name, so show and hide events
                // travel as distinct calls.
                activity.invokeAidlServerApi("recordPageHideEvent") {
                    try {
                        val finalAppId = appletId.ifEmpty { mFinAppInfo.appId }
                        val finalAppVersion = appletVersion.ifEmpty { mFinAppInfo.appVersion }
                        val finalSequence = if (sequence >= 0) sequence else mFinAppInfo.sequence
                        val finalFrameworkVersion = frameworkVersion.ifEmpty { mFinAppInfo.frameworkVersion }
                        val finalOrganId = organId.ifEmpty { mFinAppInfo.groupId }
                        val finalApiUrl = apiUrl.ifEmpty { mFinAppInfo.finStoreConfig?.apiServer ?: "" }
                        recordPageHideEvent(
                            finalAppId,
                            finalAppVersion,
                            finalSequence,
                            mFinAppInfo.isGrayVersion,
                            finalFrameworkVersion,
                            finalOrganId,
                            finalApiUrl,
                            pageId,
                            pagePath,
                            time
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    null
                }
            }
    }

    /**
     * Reports a failed start. desc and time go out unchanged after the shared fallbacks are
     * applied, and there is no duration or path, unlike reportAppletStart.
     */
    override fun reportAppletStartFail(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        time: Long
    ) {
        (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)
            ?.also { activity ->
                val mFinAppInfo = activity.mFinAppInfo
                if (mFinAppInfo.appType != "release") {
                    return@also
                }
                // The failure path is reported only while the app type is "release", like every
                // other event here.
                activity.invokeAidlServerApi("recordAppletStartFailEvent") {
                    try {
                        val finalAppId = appletId.ifEmpty { mFinAppInfo.appId }
                        val finalAppVersion = appletVersion.ifEmpty { mFinAppInfo.appVersion }
                        val finalSequence = if (sequence >= 0) sequence else mFinAppInfo.sequence
                        val finalFrameworkVersion = frameworkVersion.ifEmpty { mFinAppInfo.frameworkVersion }
                        val finalOrganId = organId.ifEmpty { mFinAppInfo.groupId }
                        val finalApiUrl = apiUrl.ifEmpty { mFinAppInfo.finStoreConfig?.apiServer ?: "" }
                        recordAppletStartFailEvent(
                            finalAppId,
                            finalAppVersion,
                            finalSequence,
                            mFinAppInfo.isGrayVersion,
                            finalFrameworkVersion,
                            finalOrganId,
                            finalApiUrl,
                            desc,
                            time
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    null
                }
            }
    }

    /**
     * Has the same parameter list and handling as reportAppletStartFail, but the block calls
     * recordSandboxCrashEvent.
     */
    override fun reportSandboxCrash(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        time: Long
    ) {
        (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)
            ?.also { activity ->
                val mFinAppInfo = activity.mFinAppInfo
                // A crash in a non-release applet is dropped here, before invokeAidlServerApi is
                // reached.
                if (mFinAppInfo.appType != "release") {
                    return@also
                }
                activity.invokeAidlServerApi("recordSandboxCrashEvent") {
                    try {
                        val finalAppId = appletId.ifEmpty { mFinAppInfo.appId }
                        val finalAppVersion = appletVersion.ifEmpty { mFinAppInfo.appVersion }
                        val finalSequence = if (sequence >= 0) sequence else mFinAppInfo.sequence
                        val finalFrameworkVersion = frameworkVersion.ifEmpty { mFinAppInfo.frameworkVersion }
                        val finalOrganId = organId.ifEmpty { mFinAppInfo.groupId }
                        val finalApiUrl = apiUrl.ifEmpty { mFinAppInfo.finStoreConfig?.apiServer ?: "" }
                        recordSandboxCrashEvent(
                            finalAppId,
                            finalAppVersion,
                            finalSequence,
                            mFinAppInfo.isGrayVersion,
                            finalFrameworkVersion,
                            finalOrganId,
                            finalApiUrl,
                            desc,
                            time
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    null
                }
            }
    }

    /**
     * Reports an applet close. time, duration, elapsed and path are forwarded separately and
     * unchanged, and none of them is derived from another in this method.
     */
    override fun reportAppletClose(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        duration: Long,
        elapsed: Long,
        path: String
    ) {
        (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)
            ?.also { activity ->
                val mFinAppInfo = activity.mFinAppInfo
                if (mFinAppInfo.appType != "release") {
                    return@also
                }
                activity.invokeAidlServerApi("recordAppletCloseEvent") {
                    try {
                        val finalAppId = appletId.ifEmpty { mFinAppInfo.appId }
                        val finalAppVersion = appletVersion.ifEmpty { mFinAppInfo.appVersion }
                        // The sequence fallback matches the other report methods: for example, -5
                        // is replaced and 3 is kept.
                        val finalSequence = if (sequence >= 0) sequence else mFinAppInfo.sequence
                        val finalFrameworkVersion = frameworkVersion.ifEmpty { mFinAppInfo.frameworkVersion }
                        val finalOrganId = organId.ifEmpty { mFinAppInfo.groupId }
                        val finalApiUrl = apiUrl.ifEmpty { mFinAppInfo.finStoreConfig?.apiServer ?: "" }
                        recordAppletCloseEvent(
                            finalAppId,
                            finalAppVersion,
                            finalSequence,
                            mFinAppInfo.isGrayVersion,
                            finalFrameworkVersion,
                            finalOrganId,
                            finalApiUrl,
                            time,
                            duration,
                            elapsed,
                            path
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    null
                }
            }
    }

    /**
     * Reports an access exception. url and desc are passed through exactly as received, and only
     * the shared identity fields get fallbacks.
     */
    override fun reportAccessException(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        time: Long
    ) {
        (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)
            ?.also { activity ->
                val mFinAppInfo = activity.mFinAppInfo
                if (mFinAppInfo.appType != "release") {
                    return@also
                }
                activity.invokeAidlServerApi("recordAccessExceptionEvent") {
                    try {
                        val finalAppId = appletId.ifEmpty { mFinAppInfo.appId }
                        // Only this method adds ?: "" to the appVersion fallback, so the value
                        // sent becomes an empty string if mFinAppInfo.appVersion is null.
                        val finalAppVersion = appletVersion.ifEmpty { mFinAppInfo.appVersion ?: "" }
                        val finalSequence = if (sequence >= 0) sequence else mFinAppInfo.sequence
                        val finalFrameworkVersion = frameworkVersion.ifEmpty { mFinAppInfo.frameworkVersion }
                        val finalOrganId = organId.ifEmpty { mFinAppInfo.groupId }
                        val finalApiUrl = apiUrl.ifEmpty { mFinAppInfo.finStoreConfig?.apiServer ?: "" }
                        recordAccessExceptionEvent(
                            finalAppId,
                            finalAppVersion,
                            finalSequence,
                            mFinAppInfo.isGrayVersion,
                            finalFrameworkVersion,
                            finalOrganId,
                            finalApiUrl,
                            url,
                            desc,
                            time
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    null
                }
            }
    }

    /**
     * Reports an APM monitoring event. eventType, eventName, time and payload are forwarded as
     * given, with no parsing or checking of payload here.
     */
    override fun reportApmMonitor(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        time: Long,
        payload: String
    ) {
        (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)
            ?.also { activity ->
                val mFinAppInfo = activity.mFinAppInfo
                // Monitoring data is subject to the same release-only check as the lifecycle
                // events.
                if (mFinAppInfo.appType != "release") {
                    return@also
                }
                activity.invokeAidlServerApi("recordApmMonitorEvent") {
                    try {
                        val finalAppId = appletId.ifEmpty { mFinAppInfo.appId }
                        val finalAppVersion = appletVersion.ifEmpty { mFinAppInfo.appVersion }
                        val finalSequence = if (sequence >= 0) sequence else mFinAppInfo.sequence
                        val finalFrameworkVersion = frameworkVersion.ifEmpty { mFinAppInfo.frameworkVersion }
                        val finalOrganId = organId.ifEmpty { mFinAppInfo.groupId }
                        val finalApiUrl = apiUrl.ifEmpty { mFinAppInfo.finStoreConfig?.apiServer ?: "" }
                        // The two identity values without a caller-side fallback, the gray flag
                        // and nothing else, come straight from mFinAppInfo.isGrayVersion here as
                        // in every other method.
                        recordApmMonitorEvent(
                            finalAppId,
                            finalAppVersion,
                            finalSequence,
                            mFinAppInfo.isGrayVersion,
                            finalFrameworkVersion,
                            finalOrganId,
                            finalApiUrl,
                            eventType,
                            eventName,
                            time,
                            payload
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Whatever recordApmMonitorEvent returns is discarded, and the block ends with
                    // null, just like the others.
                    null
                }
            }
    }

    companion object
}
