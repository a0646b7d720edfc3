package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

/**
 * Holds the extension APIs the host registered, for applets (or their web views), and the
 * white lists of local applets.
 */
internal class ExtensionApiManager : IExtensionApiManager, IExtensionWebApiManager {

    private val apis = mutableListOf<IApi>()

    private val localAppletApiWhiteLists = mutableMapOf<String, List<String>?>()

    override fun registerApi(api: IApi) {
        apis.add(api)
    }

    override fun setLocalAppletApiWhiteList(appId: String, apiWhiteList: List<String>?) {
        localAppletApiWhiteLists[appId] = apiWhiteList
    }

    /**
     * The registered APIs the applet may call: with a white list, those that serve a name in it.
     */
    fun getApis(appId: String?): List<IApi> {
        // With no entry or a null list there is no white list, so every API is returned. An empty
        // list returns none.
        val whiteList = localAppletApiWhiteLists[appId] ?: return apis.toList()
        // An API is kept whole if any one of its names is listed, e.g. ["a"] keeps an API serving
        // both a and b.
        return apis.filter { api -> api.apis().any { it in whiteList } }
    }
}
