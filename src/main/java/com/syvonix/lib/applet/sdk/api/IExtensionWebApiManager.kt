package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

/**
 * The host app's own APIs that the web views of applets may call.
 */
interface IExtensionWebApiManager {

    fun registerApi(api: IApi)

    /**
     * As for IExtensionApiManager: null lets the applet's web views call every API.
     */
    fun setLocalAppletApiWhiteList(appId: String, apiWhiteList: List<String>?)
}
