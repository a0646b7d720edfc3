/*
 * Handles tab bar events for the current page of the activity's container. invoke first refuses
 * every event with an errMsg when that page's config marks a custom tab bar, and otherwise
 * dispatches by event name. Badge, red-dot and item events go through invokeIndexCallback, which
 * needs a non-negative index before it runs the change. Visibility and style events apply straight
 * to the page. Red-dot and item changes are carried by TabBarVisibilityCallback and
 * TabBarItemCallback.
 */
package com.syvonix.lib.applet.api.navigation

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.bridge.AppPage
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class TabBarApi(
        private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("setTabBarBadge", "removeTabBarBadge",
                "showTabBarRedDot", "hideTabBarRedDot",
                "showTabBar", "hideTabBar",
                "setTabBarStyle", "setTabBarItem")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageManager = activity.finAppletContainer.pageManager
        // This is null when there is no page manager or no page. In that case the custom check
        // below is false, and the page-level calls do nothing.
        val appPage = pageManager?.currentPage()

        // Tab bar APIs are not supported when the app uses a custom tab bar
        if (appPage?.appConfig?.isCustomTabBar() == true) {
            callback.onFail(JSONObject().put("errMsg", "custom TabBar"))
            return
        }

        when (event) {
            "setTabBarBadge" -> setTabBarBadge(param, callback)
            "removeTabBarBadge" -> removeTabBarBadge(param, callback)
            "showTabBarRedDot" -> setTabBarRedDot(appPage, param, callback, true)
            "hideTabBarRedDot" -> setTabBarRedDot(appPage, param, callback, false)
            "showTabBar" -> setTabBarVisibility(appPage, param, callback, true)
            "hideTabBar" -> setTabBarVisibility(appPage, param, callback, false)
            "setTabBarStyle" -> setTabBarStyle(appPage, param, callback)
            "setTabBarItem" -> setTabBarItem(appPage, param, callback)
        }
    }

    /**
     * Runs function only for a present, non-negative index and then succeeds. A missing or
     * negative index fails without running it. getInt throws JSONException when index holds a
     * non-numeric value, and nothing here catches it.
     */
    private fun invokeIndexCallback(param: JSONObject, callback: ICallback, function: (Int) -> Unit) {
        if (param.has("index")) {
            val index = param.getInt("index")
            if (index < 0) {
                callback.onFail()
                return
            }

            function(index)
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun removeTabBarBadge(param: JSONObject, callback: ICallback) {
        // Passing null as the badge text removes the badge, through the same container call that
        // setTabBarBadge uses.
        invokeIndexCallback(param, callback) { index ->
            activity.finAppletContainer.setTabBarBadge(index, null)
        }
    }

    private fun setTabBarBadge(param: JSONObject, callback: ICallback) {
        invokeIndexCallback(param, callback) { index ->
            val badgeContent = param.optString("text")
            // A missing text becomes an empty string, which is still passed as badge content.
            activity.finAppletContainer.setTabBarBadge(index, badgeContent)
        }
    }

    private fun setTabBarRedDot(appPage: AppPage?, param: JSONObject, callback: ICallback, visibility: Boolean) {
        invokeIndexCallback(param, callback, TabBarVisibilityCallback(appPage, visibility))
    }

    private fun setTabBarVisibility(appPage: AppPage?, param: JSONObject, callback: ICallback, visibility: Boolean) {
        // A missing animation flag reads as false.
        appPage?.setTabBarVisible(visibility, param.optBoolean("animation"))
        callback.onSuccess(null)
    }

    private fun setTabBarStyle(appPage: AppPage?, param: JSONObject, callback: ICallback) {
        appPage?.setTabBarStyle(
                param.optString("color"),
                param.optString("selectedColor"),
                param.optString("backgroundColor"),
                param.optString("borderStyle"))

        callback.onSuccess(null)
    }

    private fun setTabBarItem(appPage: AppPage?, param: JSONObject, callback: ICallback) {
        invokeIndexCallback(param, callback, TabBarItemCallback(param, appPage))
    }

    companion object TabBarMarker
}
