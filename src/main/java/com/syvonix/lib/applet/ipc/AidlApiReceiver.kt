package com.syvonix.lib.applet.ipc

import android.os.Binder
import android.os.Process
import android.os.RemoteException
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.modules.common.gSon
import java.util.UUID

/**
 * The main-process side of what an applet asks of its host app: the applet activity calls these
 * through its invokeAidlServerApi. They run in the main process and may throw RemoteException as
 * any cross-process call.
 */
object AidlApiReceiver {

    @Throws(RemoteException::class)
    fun updateAppletId(codeId: String, appId: String) {
        IpcRegistry.updateAppletId(codeId, appId)
    }

    @Throws(RemoteException::class)
    fun onAppCreate(info: AppletProcessInfo) {
        IpcRegistry.register(info)
        IpcRegistry.appletLifecycleCallback?.onCreate(info.appId)
    }

    @Throws(RemoteException::class)
    fun getSessionId(): String = IpcRegistry.sessionId

    /**
     * The applet is about to be killed, so it no longer counts as running.
     */
    @Throws(RemoteException::class)
    fun notifyKillApplet(appId: String) {
        IpcRegistry.unregister(appId)
    }

    /**
     * Kills the calling applet's process; an applet running in the main process is left to end
     * itself.
     */
    @Throws(RemoteException::class)
    fun killApplet(appId: String) {
        val pid = Binder.getCallingPid()
        if (pid != Process.myPid()) {
            IpcRegistry.unregister(appId)
            Process.killProcess(pid)
        }
    }

    @Throws(RemoteException::class)
    fun onAppFailure(appId: String, message: String?) {
        FinAppClient.finAppManager?.onAppletLoadFail(appId, message.orEmpty())
        IpcRegistry.appletLifecycleCallback?.onFailure(appId, message)
    }

    @Throws(RemoteException::class)
    fun onAppInitComplete(appId: String) {
        FinAppClient.finAppManager?.onAppletInitComplete(appId)
        IpcRegistry.appletLifecycleCallback?.onInitComplete(appId)
    }

    @Throws(RemoteException::class)
    fun finishRunningApplet(appId: String?) {
        FinAppClient.appletApiManager.finishRunningApplet(appId ?: return)
    }

    @Throws(RemoteException::class)
    fun recordAppletStartEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, time: Long, desc: String, duration: Long, startType: String, path: String
    ) {
        recordEvent(
            apiUrl, "appletStart", appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId,
            "time" to time, "desc" to desc, "duration" to duration, "startType" to startType, "path" to path
        )
    }

    @Throws(RemoteException::class)
    fun recordPageShowEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, pageId: String, pagePath: String, time: Long
    ) {
        recordEvent(
            apiUrl, "pageShow", appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId,
            "pageId" to pageId, "pagePath" to pagePath, "time" to time
        )
    }

    @Throws(RemoteException::class)
    fun recordPageHideEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, pageId: String, pagePath: String, time: Long
    ) {
        recordEvent(
            apiUrl, "pageHide", appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId,
            "pageId" to pageId, "pagePath" to pagePath, "time" to time
        )
    }

    @Throws(RemoteException::class)
    fun recordAppletStartFailEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, desc: String, time: Long
    ) {
        recordEvent(
            apiUrl, "appletStartFail", appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId,
            "desc" to desc, "time" to time
        )
    }

    @Throws(RemoteException::class)
    fun recordSandboxCrashEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, desc: String, time: Long
    ) {
        recordEvent(
            apiUrl, "sandboxCrash", appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId,
            "desc" to desc, "time" to time
        )
    }

    @Throws(RemoteException::class)
    fun recordAppletCloseEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, time: Long, duration: Long, elapsed: Long, path: String
    ) {
        recordEvent(
            apiUrl, "appletClose", appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId,
            "time" to time, "duration" to duration, "elapsed" to elapsed, "path" to path
        )
    }

    @Throws(RemoteException::class)
    fun recordAccessExceptionEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, url: String, desc: String, time: Long
    ) {
        recordEvent(
            apiUrl, "accessException", appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId,
            "url" to url, "desc" to desc, "time" to time
        )
    }

    @Throws(RemoteException::class)
    fun recordApmMonitorEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, eventType: String, eventName: String, time: Long, payload: String
    ) {
        recordEvent(
            apiUrl, "apmMonitor", appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId,
            "eventType" to eventType, "eventName" to eventName, "time" to time, "payload" to payload
        )
    }

    /**
     * Keeps the event in the store of its applet's server, from where it is reported.
     */
    private fun recordEvent(
        apiUrl: String, event: String, appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean,
        frameworkVersion: String?, organId: String?, vararg fields: Pair<String, Any>
    ) {
        val application = FinAppClient.application ?: return
        val data = mapOf(
            "event" to event, "appId" to appId, "appVersion" to appVersion, "sequence" to sequence,
            "isGrayVersion" to isGrayVersion, "frameworkVersion" to frameworkVersion, "organId" to organId, *fields
        )
        AppletManager.getOrCreate(application).getApiStore(apiUrl)
            .recordEvent(ReportEvent(UUID.randomUUID().toString(), gSon.toJson(data)))
    }
}
