package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

/**
 * The host app's own APIs that applets may call.
 */
interface IExtensionApiManager {

    /**
     * Registering makes the API callable from applets, within each applet's white list.
     */
    fun registerApi(api: IApi)

    /**
     * The extension APIs a local applet may call; null allows all.
     */
    fun setLocalAppletApiWhiteList(appId: String, apiWhiteList: List<String>?)
}
