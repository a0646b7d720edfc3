/*
 * Each method either updates IpcRegistry, the main process's record of running applets, or
 * forwards the request to FinAppClient's applet manager, applet handler or API store. Requests
 * that need the host's handler go through appletHandler, which fails the caller's callback at once
 * when none is set, and appletCallback, which turns the handler's answer into an
 * IpcRequestCallback result. Starts of other applets adapt their FinCallback to
 * IpcRequestCallback.Callback through startCallback. All the record*Event methods funnel into
 * recordEvent, which builds one JSON event and stores it under the applet's API URL.
 */
package com.syvonix.lib.applet.ipc

import android.content.Intent
import android.graphics.Bitmap
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.os.RemoteException
import android.view.View
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import org.json.JSONObject
import java.util.UUID

/**
 * The main-process side of what an applet asks of its host app: the applet activity calls these
 * through its invokeAidlServerApi. They run in the main process and may throw RemoteException as
 * any cross-process call.
 */
object AidlApiReceiver {

    /**
     * If no record exists under codeId, nothing moves; an existing record under appId is
     * overwritten by the moved one.
     */
    @Throws(RemoteException::class)
    fun updateAppletId(codeId: String, appId: String) {
        IpcRegistry.updateAppletId(codeId, appId)
    }

    @Throws(RemoteException::class)
    fun onAppCreate(info: AppletProcessInfo) {
        // Registering first means the host's onCreate already sees this applet as the current one,
        // since register removes and reinserts it so it sits last in the record.
        IpcRegistry.register(info)
        IpcRegistry.appletLifecycleCallback?.onCreate(info.appId)
    }

    /**
     * Fixed for the life of this process; AppletIpc passes the same value to each applet at
     * launch.
     */
    @Throws(RemoteException::class)
    fun getSessionId(): String = IpcRegistry.sessionId

    /**
     * The applet is about to be killed, so it no longer counts as running.
     */
    @Throws(RemoteException::class)
    fun notifyKillApplet(appId: String) {
        // Only the record changes: the host's lifecycle callback hears no onDestroy here.
        IpcRegistry.unregister(appId)
    }

    /**
     * Kills the calling applet's process; an applet running in the main process is left to end
     * itself.
     */
    @Throws(RemoteException::class)
    fun killApplet(appId: String) {
        // Binder.getCallingPid is the calling process during a binder call and this process's own
        // pid otherwise, so an in-process call does nothing and the applet stays in the record.
        val pid = Binder.getCallingPid()
        if (pid != Process.myPid()) {
            IpcRegistry.unregister(appId)
            Process.killProcess(pid)
        }
    }

    @Throws(RemoteException::class)
    fun onAppFailure(appId: String, message: String?) {
        // The manager needs a non-null message, so null becomes an empty string for it, while the
        // host's callback gets the message as it came.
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
        // A null appId ends the call without doing anything.
        FinAppClient.appletApiManager.finishRunningApplet(appId ?: return)
    }

    /**
     * The host shares the applet's message: appInfo is the applet's info with the share params.
     */
    @Throws(RemoteException::class)
    fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IpcRequestCallback) {
        // With no handler, appletHandler has already failed the callback with -1 and the ?. skips
        // the share.
        appletHandler(callback)?.shareAppMessage(appInfo, bitmap, appletCallback(callback))
    }

    @Throws(RemoteException::class)
    fun getPhoneNumber(callback: IpcRequestCallback?) {
        appletHandler(callback)?.getPhoneNumber(appletCallback(callback))
    }

    @Throws(RemoteException::class)
    fun chooseAvatar(callback: IpcRequestCallback?) {
        appletHandler(callback)?.chooseAvatar(appletCallback(callback))
    }

    /**
     * The host's JS-SDK config for a web page of the applet.
     */
    @Throws(RemoteException::class)
    fun execute(params: String, listener: IpcRequestCallback) {
        // The handler is looked up before params is parsed, so without one the listener fails with
        // -1 and params is never read; with one, malformed params makes JSONObject throw a
        // JSONException out of this call.
        appletHandler(listener)?.getJSSDKConfig(JSONObject(params), appletCallback(listener))
    }

    /**
     * True when the host handled it.
     */
    @Throws(RemoteException::class)
    fun launchApp(appParameter: String?): Boolean = FinAppClient.appletHandler?.launchApp(appParameter) == true

    /**
     * The == true comparison makes a missing handler answer false, the same as a handler that
     * declined.
     */
    @Throws(RemoteException::class)
    fun feedback(bundle: Bundle): Boolean = FinAppClient.appletHandler?.feedback(bundle) == true

    @Throws(RemoteException::class)
    fun contact(json: String): Boolean = FinAppClient.appletHandler?.contact(JSONObject(json)) == true

    /**
     * Starts the applet appId for the applet fromAppId through the SDK's start path, with its
     * checks; the start's outcome answers the callback.
     */
    @Throws(RemoteException::class)
    fun callRemoteApi(
        appId: String, startParams: String, fromAppId: String, view: View, callback: IpcRequestCallback.Callback
    ) {
        // startParams is JSON of FinAppInfo.StartParams; the applet starts from the given view's
        // context, and only its success or error reaches callback.
        val params = gSon.fromJson(startParams, FinAppInfo.StartParams::class.java)
        finAppManager().startApp(view.context, appId, null, params, fromAppId, false, startCallback(callback))
    }

    @Throws(RemoteException::class)
    fun callRemoteApi(
        apiServer: String, appId: String, startParams: String, fromAppId: String, view: View,
        callback: IpcRequestCallback.Callback
    ) {
        val params = gSon.fromJson(startParams, FinAppInfo.StartParams::class.java)
        // Same start, but through the store server named by apiServer.
        finAppManager().startApp(view.context, apiServer, appId, null, params, fromAppId, false, startCallback(callback))
    }

    /**
     * Starts an applet from its encrypted start info, as a QR code carries it.
     */
    @Throws(RemoteException::class)
    fun callRemoteApi(appId: String, info: String, view: View) {
        // Nothing reports the outcome back to the caller here.
        finAppManager().startApplet(view.context, StartAppletDecryptRequest(info), false, null, appId, false, null, null)
    }

    /**
     * The applet appId goes back to the applet fromAppId that opened it: that one hears the
     * extraData when it shows again.
     */
    @Throws(RemoteException::class)
    fun callRemoteApi(appId: String, extraData: String, fromAppId: String) {
        // Unlike recordEvent, a missing application is an error the caller sees.
        val application = FinAppClient.application ?: throw RemoteException("The SDK is not initialized")
        // The action ends with fromAppId, so only a receiver registered for that applet's action
        // hears it; setPackage keeps the broadcast inside this app, and only receivers holding the
        // permission from broadcastPermission get it.
        val intent = Intent("ACTION_NAVIGATE_BACK_APP.$fromAppId")
            .setPackage(application.packageName)
            .putExtra("appId", appId)
            .putExtra("extraData", extraData)
        application.sendBroadcast(intent, broadcastPermission(application))
    }

    @Throws(RemoteException::class)
    fun recordAppletStartEvent(
        appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String?,
        organId: String?, apiUrl: String, time: Long, desc: String, duration: Long, startType: String, path: String
    ) {
        // Example: a start with desc "ok" and duration 300 is stored as one JSON object holding
        // event "appletStart", the six common values, then time, desc, duration, startType and
        // path.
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
     * Throws RemoteException rather than returning null, so every start path fails the same way
     * when the SDK has no manager.
     */
    private fun finAppManager(): FinAppManager =
        FinAppClient.finAppManager ?: throw RemoteException("The SDK is not initialized")

    private fun startCallback(callback: IpcRequestCallback.Callback) = object : FinCallback<String> {
        override fun onSuccess(result: String?) {
            callback.onSuccess(result)
        }

        override fun onError(code: Int, error: String?) {
            callback.onFail(code, error)
        }

        // Progress is dropped, as IpcRequestCallback.Callback has no place for it.
        override fun onProgress(status: Int, info: String?) {
        }
    }

    /**
     * The host's handler; without one the request fails at once.
     */
    private fun appletHandler(callback: IpcRequestCallback?): IAppletHandler? {
        return FinAppClient.appletHandler.also {
            if (it == null) {
                // A null callback means the failure is reported to no one.
                callback?.onFailure(-1, "the host app set no applet handler")
            }
        }
    }

    private fun appletCallback(callback: IpcRequestCallback?) = object : IAppletHandler.IAppletCallback {
        override fun onSuccess(result: JSONObject) {
            callback?.onSuccess(result.toString())
        }

        override fun onFailure() {
            // The handler's failure carries no detail, so the caller gets -1 and an empty message;
            // these adapters never call onCancel.
            callback?.onFailure(-1, "")
        }
    }

    /**
     * Keeps the event in the store of its applet's server, from where it is reported.
     */
    private fun recordEvent(
        apiUrl: String, event: String, appId: String?, appVersion: String?, sequence: Int, isGrayVersion: Boolean,
        frameworkVersion: String?, organId: String?, vararg fields: Pair<String, Any>
    ) {
        // Without the application the event is dropped silently.
        val application = FinAppClient.application ?: return
        // The extra fields are spread last, so one whose key matches a common value would replace
        // it in the map.
        val data = mapOf(
            "event" to event, "appId" to appId, "appVersion" to appVersion, "sequence" to sequence,
            "isGrayVersion" to isGrayVersion, "frameworkVersion" to frameworkVersion, "organId" to organId, *fields
        )
        // Each event gets a fresh random UUID, so identical calls are stored as separate records.
        AppletManager.getOrCreate(application).getApiStore(apiUrl)
            .recordEvent(ReportEvent(UUID.randomUUID().toString(), gSon.toJson(data)))
    }
}
