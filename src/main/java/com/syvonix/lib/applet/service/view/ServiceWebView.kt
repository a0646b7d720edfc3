package com.syvonix.lib.applet.service.view

import android.annotation.SuppressLint
import android.content.Context
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * The headless web view the applet's service (its logic JS) runs in. The service's bridge is
 * exposed to JS as [JS_INTERFACE_NAME]; the framework answers through its own
 * `ServiceJSBridge` object (`invokeCallbackHandler`, `subscribeHandler`).
 */
@SuppressLint("SetJavaScriptEnabled")
class ServiceWebView(context: Context) : FinWebView(context) {

    /**
     * JavaScript runs the service logic; file access lets it load the applet package from local
     * files.
     */
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
    }

    override val jsInterfaceName = JS_INTERFACE_NAME

    companion object {
        /**
         * JS looks the bridge up by this name, so it must stay as it is.
         */
        const val JS_INTERFACE_NAME = "ServiceJSCore"
    }
}
