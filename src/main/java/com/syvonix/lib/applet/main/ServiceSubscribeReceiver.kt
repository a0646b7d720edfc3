package com.syvonix.lib.applet.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager

/**
 * Broadcasts from the host side for the running applet: `ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER`
 * (extras `appId`, `event`, `params`, `viewId`) reaches every applet and is sent on to the service
 * JS of the one appId names;
 * `ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.<appId>` (extras `url`, `cookie`) and
 * `ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.<appId>` change the web views' cookies;
 * `ACTION_NAVIGATE_BACK_APP.<appId>` (extras `appId`, `extraData`): an applet this one opened came back.
 */
class ServiceSubscribeReceiver(private val activity: FinAppHomeActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action.orEmpty()
        when {
            // Callback broadcasts for another appId fall through and are ignored.
            action == "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER" &&
                intent.getStringExtra("appId") == activity.finAppletContainer.appId -> activity.notifyServiceSubscribeHandler(
                intent.getStringExtra("event"),
                intent.getStringExtra("params"),
                intent.getIntExtra("viewId", 0)
            )
            // The appId suffix in the action is not checked here; any suffix matches.
            action.startsWith("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.") ->
                CookieManager.getInstance().setCookie(intent.getStringExtra("url"), intent.getStringExtra("cookie"))
            // removeAllCookies clears every WebView cookie, not only those of one url. Passing
            // null asks for no result callback.
            action.startsWith("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.") ->
                CookieManager.getInstance().removeAllCookies(null)
            // A missing appId is passed on as an empty string.
            action.startsWith("ACTION_NAVIGATE_BACK_APP.") ->
                activity.finAppletContainer.appletHost.notifyEvent(intent.getStringExtra("appId").orEmpty(), intent.getStringExtra("extraData"))
        }
    }
}
