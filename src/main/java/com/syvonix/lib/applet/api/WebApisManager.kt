package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.appinfo.ApiRouter
import com.syvonix.lib.applet.api.appinfo.AppInfoApi
import com.syvonix.lib.applet.api.handler.AuthorizeApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.ipc.AidlApiReceiver
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.ExtensionApiManager

/**
 * The APIs that H5 pages embedded in the applet invoke. initialize() registers the web-view router
 * (which also serves the host's extension web APIs for this applet), app info and authorization.
 */
class WebApisManager(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val appConfig: AppConfig
) : AppletApiHandler(activity), ApiListener {

    override fun initialize() {
        // The extension web APIs are handed to ApiRouter, not registered by name, so only
        // ApiRouter reaches them. The cast throws if the client holds another implementation.
        register(ApiRouter(activity, (FinAppClient.extensionWebApiManager as ExtensionApiManager).getApis(activity.mFinAppInfo.appId), this), AppInfoApi(activity))
        // Registered last, so any name it lists replaces the one from ApiRouter or AppInfoApi.
        register(AuthorizeApi(activity))
    }

    override fun getAppConfig(): AppConfig = appConfig

    override fun getAppInfo(): FinAppInfo = activity.mFinAppInfo

    override fun invokeAidlApi(name: String, block: AidlApiReceiver.() -> Any?) {
        activity.invokeAidlServerApi(name, block)
    }
}
