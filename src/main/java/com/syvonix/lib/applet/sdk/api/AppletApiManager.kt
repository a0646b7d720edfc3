/*
 * Implements the host-facing applet API by delegation. Starting, searching, app info, clearing and
 * used applets go to FinAppManager. Closing, the current applet id and lifecycle callbacks go to
 * IpcRegistry, and the applet handler is stored on FinAppClient. Custom events take a separate
 * path: a broadcast limited to the host package and guarded by the SDK's broadcast permission.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IpcRegistry
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse

/**
 * The host app's applet API: starts and searches go to [FinAppManager], the running applets are
 * those [IpcRegistry] knows.
 */
internal class AppletApiManager(private val finAppManager: FinAppManager) : IAppletApiManager {

    override fun setAppletHandler(appletHandler: IAppletHandler) {
        FinAppClient.appletHandler = appletHandler
    }

    override fun getCurrentAppletId(): String? = IpcRegistry.getCurrentAppletId()

    /**
     * A null appId returns null without asking the manager.
     */
    override fun getAppletInfo(appId: String?): FinAppInfo? = appId?.let { finAppManager.getAppInfo(it) }

    override fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>?) {
        // Only the remote and QR-code request types are handled. For any other IFinAppletRequest
        // nothing starts and the callback is never called.
        when (request) {
            is RemoteFinAppletRequest -> finAppManager.startApp(
                context,
                request.apiServer,
                request.appId,
                request.sequence,
                request.getAppStartParams(),
                null,
                request.isSingleTask,
                callback
            )
            is QrCodeFinAppletRequest -> finAppManager.startAppletByQrcode(
                context,
                request.qrCode,
                request.isSingleTask,
                callback
            )
        }
    }

    override fun searchApplet(request: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        finAppManager.searchApplets(request, callback)
    }

    override fun closeApplet(appId: String) {
        // The false flag is the only difference from finishRunningApplet, which passes true.
        IpcRegistry.closeApplet(appId, false)
    }

    override fun closeApplets() {
        // Each running id goes through closeApplet, so closing all applets behaves exactly like
        // closing each one.
        IpcRegistry.getRunningAppletIds().forEach { closeApplet(it) }
    }

    override fun finishRunningApplet(appId: String) {
        IpcRegistry.closeApplet(appId, true)
    }

    override fun finishAllRunningApplets() {
        IpcRegistry.getRunningAppletIds().forEach { finishRunningApplet(it) }
    }

    override fun clearApplets() {
        finAppManager.clearApplets()
    }

    override fun setAppletLifecycleCallback(callback: IAppletLifecycleCallback?) {
        IpcRegistry.appletLifecycleCallback = callback
    }

    /**
     * Reaches the running applet through the broadcast its container listens to; an applet that
     * is not running does not get it.
     */
    override fun sendCustomEvent(appId: String, event: String?) {
        val application = finAppManager.application
        // The event name sent is always "onCustomEvent", and the caller's event string travels as
        // "params".
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
            .setPackage(application.packageName)
            .putExtra("appId", appId)
            .putExtra("event", "onCustomEvent")
            .putExtra("params", event)
        // Receivers must also hold the permission from broadcastPermission to get the event.
        application.sendBroadcast(intent, broadcastPermission(application))
    }

    override fun getUsedApplets(): List<FinApplet> = finAppManager.getUsedApplets()
}
