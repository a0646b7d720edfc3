package com.syvonix.lib.applet.page.view.moremenu

import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * The more-menu actions that applet buttons can also start.
 */
object MoreMenuHelper {

    /**
     * Hands the applet and its current page to the host's feedback handler.
     */
    fun goToFeedbackPage(activity: FinAppHomeActivity, onFeedback: (Bundle) -> Unit) {
        val appInfo = activity.finAppletContainer.finAppInfo
        val bundle = Bundle().apply {
            putString("appId", appInfo.appId)
            putString("appTitle", appInfo.appTitle)
            putString("appAvatar", appInfo.appAvatar)
            putString("userId", appInfo.userId)
            putString("path", activity.currentPage?.getPagePath())
        }
        onFeedback(bundle)
    }

    /**
     * Asks the current page to share itself: the service runs the page's onShareAppMessage with
     * "from" set to source ("menu" or "button").
     */
    fun invokeForwardMenuAction(activity: FinAppHomeActivity, source: String) {
        val page = activity.currentPage ?: return
        val params = JSONObject()
            .put("from", source)
            .put("webViewId", page.getWebViewId())
            .put("path", page.getPagePath())
        activity.notifyServiceSubscribeHandler("onShareAppMessage", params.toString(), page.getWebViewId())
    }

    /**
     * Hands a tap on the host's registered item to its handler, with the page's path, the applet's
     * info (and the page's web view id) and a capture of the page.
     */
    fun invokeRegisteredMenuAction(activity: FinAppHomeActivity, menuItemId: String, path: String?, webViewId: Int?) {
        val appInfo = activity.finAppletContainer.finAppInfo
        val info = JSONObject()
            .put("appId", appInfo.appId)
            .put("appTitle", appInfo.appTitle)
            .put("appAvatar", appInfo.appAvatar)
            .put("userId", appInfo.userId)
            .put("webViewId", webViewId)
        val bitmap = activity.currentPage?.captureScreenshot(false)
        FinAppClient.appletHandler?.onRegisteredMoreMenuItemClicked(
            appInfo.appId, path, menuItemId, info.toString(), bitmap,
            object : IAppletHandler.IAppletCallback {
                override fun onSuccess(result: JSONObject) {
                }

                override fun onFailure() {
                }
            }
        )
    }
}
