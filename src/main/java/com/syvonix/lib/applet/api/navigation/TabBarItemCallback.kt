/*
 * Applies one index's tab item change from the request params to the page, run through
 * invokeIndexCallback.
 */
package com.syvonix.lib.applet.api.navigation

import com.syvonix.lib.applet.bridge.AppPage

import org.json.JSONObject

internal class TabBarItemCallback(private val param: JSONObject, private val appPage: AppPage?) : Function1<Int, Unit> {

    override fun invoke(index: Int) {
        // Text is null, not empty, when absent, unlike the icon paths.
        val text = if (param.has("text")) param.optString("text") else null
        appPage?.setTabBarItem(
                index,
                text,
                param.optString("iconPath"),
                param.optString("selectedIconPath"))
    }
}
