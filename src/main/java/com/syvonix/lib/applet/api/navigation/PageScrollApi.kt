/*
 * Handles pageScrollTo by reading a scroll offset, a duration and a target id from the params. It
 * passes them to the activity's current page and then reports success.
 */
package com.syvonix.lib.applet.api.navigation

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.dip

import org.json.JSONObject

class PageScrollApi(
        private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("pageScrollTo")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "pageScrollTo" -> scrollPage(param, callback)
        }
    }

    private fun scrollPage(param: JSONObject, callback: ICallback) {
        // An empty object fails, but a single key of any name passes. Absent keys then default
        // through optInt and optString to 0 or an empty string.
        if (param.length() < 1) {
            callback.onFail()
            return
        }

        val scrollTop = activity.dip(param.optInt("scrollTop"))
        val duration = param.optInt("duration")
        val scrollId = param.optString("scrollId")

        // With no current page nothing scrolls, yet the callback below still reports success.
        activity.currentPage?.scrollPageTo(scrollTop, duration, scrollId)

        callback.onSuccess(null)
    }

    companion object PageScrollMarker

}
