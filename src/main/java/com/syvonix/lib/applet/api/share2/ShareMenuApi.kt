/*
 * Shows or hides the share menu on the current page. Each action builds a list from the optional
 * "menus" array, keeping only shareAppMessage and shareTimeline, and then decides whether to
 * change the forward menu. Both actions always report success, even when nothing on the page
 * changes.
 */
package com.syvonix.lib.applet.api.share2

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import org.json.JSONObject

class ShareMenuApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("showShareMenu", "hideShareMenu")
    }

    /**
     * Other events are not handled and the callback is not called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "showShareMenu" -> {
                showMenu(param, callback)
            }

            "hideShareMenu" -> {
                hideMenu(param, callback)
            }
        }
    }

    private fun hideMenu(param: JSONObject, callback: ICallback) {
        // Starts with both items. An empty or missing menus array leaves both in place, while a
        // non-empty array replaces them with its valid entries only.
        val list = arrayListOf("shareAppMessage", "shareTimeline")
        //默认两项,如果传了menus,则只保留其中的有效项,没有有效项时恢复为两项;包含shareAppMessage时隐藏转发菜单
        if (JsonArrayConverter.isEmpty(param)) {
            //默认隐藏
        } else {
            val menus = param.optJSONArray("menus")
            menus?.let { array ->
                val len = array.length()
                if (len > 0) {
                    list.clear()
                    for (index in 0 until len) {
                        val item = array.optString(index)
                        if (item == "shareAppMessage" || item == "shareTimeline") {
                            list.add(item)
                        }
                    }
                }
            }
        }
        // Example: menus ["foo"] leaves the list empty, so both items come back and the forward
        // menu is hidden.
        if (!list.contains("shareAppMessage") && !list.contains("shareTimeline")) {
            list.add("shareAppMessage")
            list.add("shareTimeline")
        }
        // Example: menus ["shareTimeline"] keeps only shareTimeline, so the page is left
        // unchanged.
        if (list.contains("shareAppMessage")) {
            // A null currentPage skips the change, but success is still reported.
            activity.currentPage?.hideForwardMenu()
        }
        callback.onSuccess(null)
    }

    private fun showMenu(param: JSONObject, callback: ICallback) {
        // Starts with shareAppMessage only, and a non-empty menus array replaces it with its valid
        // entries.
        val list = arrayListOf("shareAppMessage")
        //默认只有shareAppMessage,如果传了menus,则以menus中的有效项为准
        if (JsonArrayConverter.isEmpty(param)) {
            //默认展示
        } else {
            val menus = param.optJSONArray("menus")
            menus?.let { array ->
                val len = array.length()
                if (len > 0) {
                    list.clear()
                    for (index in 0 until len) {
                        val item = array.optString(index)
                        if (item == "shareAppMessage" || item == "shareTimeline") {
                            list.add(item)
                        }
                    }
                }
            }
        }
        // Unlike hide, an empty result is not restored. Example: menus ["foo"] shows nothing,
        // while menus ["shareTimeline"] alone still shows the forward menu.
        if (list.contains("shareAppMessage") || list.contains("shareTimeline")) {
            activity.currentPage?.showForwardMenu()
        }
        callback.onSuccess(null)
    }
}
