package com.syvonix.lib.applet.sdk.api.request

import com.google.gson.JsonParser
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * An applet of the store at apiServer. Without a sequence the released version starts, with one
 * that version for review. Of startParams the keys path, query, scene and referrerInfo are read.
 */
class RemoteFinAppletRequest(val apiServer: String, val appId: String) : IFinAppletRequest {

    var sequence: Int? = null

    var startParams: Map<String, String>? = null

    override var isSingleTask: Boolean = false

    internal fun getAppStartParams(): FinAppInfo.StartParams? {
        val params = startParams
        // Null or empty params give null, not a StartParams whose four fields are all null.
        if (params.isNullOrEmpty()) {
            return null
        }
        return FinAppInfo.StartParams(
            params["path"],
            params["query"],
            params["scene"],
            params["referrerInfo"]?.let { JsonParser.parseString(it) }
        )
    }
}
