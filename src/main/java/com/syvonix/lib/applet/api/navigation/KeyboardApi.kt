/*
 * Serves four keyboard and text-input events for the page hosted in a FinAppHomeActivity. invoke
 * routes each event name to a handler, and each handler answers the callback itself. Showing
 * toggles the soft input and hiding goes through ActivityUtils. The selection range is read from
 * the current page. updateInput forwards the whole param JSON to the page core that withAppPage
 * picks by webviewId.
 */
package com.syvonix.lib.applet.api.navigation

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.bridge.KeyboardUtils
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.withAppPage
import com.syvonix.lib.applet.utils.ActivityUtils
import org.json.JSONObject

class KeyboardApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private const val HIDE_KEYBOARD = "hideKeyboard"
        private const val SHOW_KEYBOARD = "showKeyboard"
        private const val GET_SELECTED_TEXT_RANGE = "getSelectedTextRange"
        private const val UPDATE_INPUT = "updateInput"
    }

    override fun apis(): Array<String> {
        return arrayOf(HIDE_KEYBOARD, GET_SELECTED_TEXT_RANGE, UPDATE_INPUT, SHOW_KEYBOARD)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("KeyboardModule", "invoke event=$event params=$param")
        when (event) {
            SHOW_KEYBOARD -> showKeyboard(callback)
            HIDE_KEYBOARD -> hideKeyboard(callback)
            GET_SELECTED_TEXT_RANGE -> getSelectedTextRange(callback)
            UPDATE_INPUT -> {
                // getInt throws JSONException when "webviewId" is missing or not a number, whereas
                // optInt would give 0.
                val webViewId = param.getInt("webviewId")
                activity.finAppletContainer.withAppPage(webViewId) {
                    // The full param object, webviewId included, is sent to updateTextEditor as a
                    // string.
                    currentPageCore.updateTextEditor(param.toString())
                    // Success is reported only from inside the block, so the callback gets no
                    // answer if withAppPage does not run it.
                    callback.onSuccess(apiOk(event))
                }
            }
        }
    }

    private fun getSelectedTextRange(callback: ICallback) {
        // The range is null when there is no current page or no selection, and then onFail is
        // sent. Otherwise a pair of (2, 5) is sent as {"start":2,"end":5}.
        val selectedTextRange = activity.currentPage?.selectedTextRange
        if (selectedTextRange == null) {
            callback.onFail()
        } else {
            callback.onSuccess(JSONObject().put("start", selectedTextRange.first).put("end", selectedTextRange.second))
        }
    }

    /**
     * On success null is sent back to the caller; only a context that is not FinAppHomeActivity
     * leads to onFail.
     */
    private fun showKeyboard(callback: ICallback) {
        val activity = context as? FinAppHomeActivity
        if (activity == null) {
            callback.onFail()
            return
        }
        KeyboardUtils.toggleSoftInput(activity)
        callback.onSuccess(null)
    }

    private fun hideKeyboard(callback: ICallback) {
        ActivityUtils.hideSoftInput(activity)
        // Hiding reports success every time, whether or not a keyboard was showing.
        callback.onSuccess(null)
    }
}
