/*
 * Handles two bridge events that turn a page's confirm-before-leaving dialog on or off. invoke
 * reads the target webview id and passes it, with an on/off flag and a message, to
 * setBeforeUnloadAlert. That method casts the context to FinAppHomeActivity and sets or clears the
 * dialog message inside the block that withAppPage runs for that id. Its boolean result decides
 * whether the callback gets onSuccess(null) or onFail().
 */
package com.syvonix.lib.applet.api.navigation

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.withAppPage
import com.syvonix.lib.applet.ui.util.orZero
import org.json.JSONObject

class AlertApi(context: Context) : BaseApi(context) {

    companion object {
        private const val ENABLE_ALERT_UNLOAD = "enableAlertBeforeUnload"
        private const val DISABLE_ALERT_UNLOAD = "disableAlertBeforeUnload"
    }

    /**
     * The names returned here are the only events invoke acts on; any other event falls through
     * the when without answering the callback.
     */
    override fun apis(): Array<String> {
        return arrayOf(ENABLE_ALERT_UNLOAD, DISABLE_ALERT_UNLOAD)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("AlertModule", "invoke event=$event param=$param")
        when (event) {
            ENABLE_ALERT_UNLOAD -> {
                // optInt gives 0 when "webviewId" is missing or not numeric, so such a request
                // targets id 0.
                val webViewId = param.optInt("webviewId").orZero()
                val message = param.optString("message") ?: ""
                val result = setBeforeUnloadAlert(webViewId, true, message)
                if (result) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            DISABLE_ALERT_UNLOAD -> {
                val webViewId = param.optInt("webviewId").orZero()
                // Disabling ignores any "message" sent in param, because the page's message is
                // cleared rather than set.
                val message = ""
                val result = setBeforeUnloadAlert(webViewId, false, message)
                if (result) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    private fun setBeforeUnloadAlert(webViewId: Int, enable: Boolean, message: String): Boolean {
        // true once the page block has run
        var result = false
        // The cast throws ClassCastException if this API was built with any other kind of Context.
        val activity = context as FinAppHomeActivity
        activity.finAppletContainer.withAppPage(webViewId) {
            if (enable) {
                setDialogMessage(message)
            } else {
                clearDialogMessage()
            }
            result = true
        }
        // invoke answers onFail whenever result is still false here, that is, when the block has
        // not run by the time withAppPage returns.
        return result
    }
}
