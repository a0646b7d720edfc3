/*
 * Declares the page, toast, loading and navigation bar event names this API accepts. It forwards
 * each of them unchanged to the OnEventListener given at construction.
 */
package com.syvonix.lib.applet.api.navigation

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener

import org.json.JSONObject

class NavigationApi(mActivity: Activity, private val mListener: OnEventListener) : BaseApi(mActivity) {

    override fun apis(): Array<String> {
        return arrayOf(
                "showToast", "hideToast",
                "showLoading", "hideLoading",
                "switchTab", "navigateTo", "redirectTo", "reLaunch", "navigateBack",
                "setNavigationBarTitle", "setNavigationBarColor",
                "showNavigationBarLoading", "hideNavigationBarLoading",
                "startPullDownRefresh", "stopPullDownRefresh",
                "setBackgroundTextStyle", "setBackgroundColor",
                "hideHomeButton")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The parameters cross as a JSON string, so the listener has to parse them again. The
        // callback is handed over, so completing it falls to the listener.
        mListener.onPageEvent(event, param.toString(), callback)
    }

    companion object NavigationMarker
}
