/*
 * Answers getNonBusinessDomainHtmlParams with a JSON object built from the activity's mFinAppInfo,
 * holding an app name, the avatar and the checked business url. invoke routes that event name to
 * sendDomainParams, which passes the object to the callback's onSuccess. If building the object
 * throws JSONException, it calls onFail instead.
 */
package com.syvonix.lib.applet.api.appinfo

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONException
import org.json.JSONObject

class AppInfoApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("getNonBusinessDomainHtmlParams")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getNonBusinessDomainHtmlParams" -> sendDomainParams(callback)
        }
    }

    private fun sendDomainParams(callback: ICallback) {
        val result = JSONObject()
        try {
            val finAppInfo = activity.mFinAppInfo
            // A null or blank title falls back to appId, so a title of "  " makes the appId the
            // name.
            val appName =
                if (finAppInfo.appTitle.isNullOrBlank()) {
                    finAppInfo.appId
                } else {
                    finAppInfo.appTitle
                }

            result.put("appName", appName)
            result.put("appAvatar", finAppInfo.appAvatar)
            // The url is null when no business url was checked. With JSONObject.put, a null value
            // removes the key instead of storing null.
            result.put("url", AppletManager.domainChecker()?.getCheckedUrl("business"))

            callback.onSuccess(result)
        } catch (e: JSONException) {
            e.printStackTrace()
            // Failure carries no payload, so the caller gets no error message for a JSON error.
            callback.onFail()
        }
    }

    companion object AppInfoMarker
}
