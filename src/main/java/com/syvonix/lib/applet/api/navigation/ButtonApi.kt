/*
 * Acts on a button's open-type request, choosing a host action by the "method" string in param.
 * Most branches pass the method name and a block to apiListener.invokeAidlApi; inside that block
 * they call getPhoneNumber, chooseAvatar, launchApp, feedback or contact and relay the outcome to
 * the JS callback. The phone-number branch first requests the "scope.getPhoneNumber" scope for the
 * current applet id and goes on only when allow(true) arrives. "contact" fills in a default title
 * and page path before sending its params as a JSON string. "share" calls MoreMenuHelper directly.
 */
package com.syvonix.lib.applet.api.navigation

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.json.JSONObject

class ButtonApi(
    context: Context,
    val apiListener: ApiListener
) : BaseApi(context) {

    companion object {
        private const val BUTTON_OPEN_TYPE_EVENT = "buttonOpenTypeEvent"
    }

    override fun apis(): Array<String> {
        return arrayOf(BUTTON_OPEN_TYPE_EVENT)
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback) {
        FinAppTrace.d("ButtonModule", "invoke event=$event param=$param")
        // A null event or param returns at once, and the callback is never answered.
        if (event == null || param == null) {
            return
        }
        // optString gives "" for a missing "method", which matches no branch below, so the request
        // does nothing.
        val openType = param.optString("method")
        if (openType != null) {
            when (openType) {
                "getPhoneNumber" -> {
                    // With no app id set, "" is used as the applet id for the scope request.
                    val appletId = AppletManager.AppConfigManager.getAppId() ?: ""
                    // The host call happens only after the scope answer comes back through
                    // allow(), so the reply to the page can arrive later.
                    AppletScopeManager(context, appletId).requestScope(
                        AppletScopeBean.getBean(context, "scope.getPhoneNumber")!!,
                        object : AppletScopeRequestCallback {
                            override fun allow(allow: Boolean) {
                                if (allow) {
                                    apiListener.invokeAidlApi(openType) {
                                        // The callback is handed to getPhoneNumber wrapped by
                                        // callbackDelegate rather than passed on directly.
                                        getPhoneNumber(callback?.let { callbackDelegate(callback) })
                                    }
                                } else {
                                    // A refusal is reported through authDeny with the bridge event
                                    // name, not the "method" value.
                                    authDeny(callback, event)
                                }
                            }
                        })
                }
                "chooseAvatar" -> apiListener.invokeAidlApi(openType) {
                    chooseAvatar(callback?.let { callbackDelegate(callback) })
                }
                "launchApp" -> {
                    val params = param.optJSONObject("params")
                    // A missing "params" object leaves wechatPath null, and that null is passed to
                    // launchApp as is.
                    val wechatPath = params?.optString("appParameter")
                    apiListener.invokeAidlApi(openType) {
                        if (launchApp(wechatPath)) {
                            callback?.onSuccess(JSONObject())
                        } else {
                            callback?.onFail()
                        }
                    }
                }
                "feedback" -> apiListener.invokeAidlApi(openType) {
                    MoreMenuHelper.goToFeedbackPage(
                        context as FinAppHomeActivity,
                        {
                            // The value that goToFeedbackPage gives this lambda goes to feedback,
                            // and the JS callback is not involved.
                            feedback(it)
                        }
                    )
                }
                "share" -> {
                    // Share bypasses invokeAidlApi and does not pass the callback, so this branch
                    // never answers it.
                    MoreMenuHelper.invokeForwardMenuAction(
                        context as FinAppHomeActivity,
                        source = "button"
                    )
                }
                "contact" -> {
                    // A fresh object stands in when "params" is absent, so the defaults below
                    // still get filled in.
                    val params = param.optJSONObject("params") ?: JSONObject()
                    val activity = context as FinAppHomeActivity
                    val finAppInfo = activity.mFinAppInfo
                    // optString yields "" for a missing key, so a title that is missing or empty
                    // is replaced by the applet's appTitle.
                    if (params.optString("sendMessageTitle").isNullOrEmpty()) {
                        params.put("sendMessageTitle", finAppInfo.appTitle)
                    }
                    if (params.optString("sendMessagePath").isNullOrEmpty()) {
                        val path = activity.currentPage?.pagePath?.let {
                            // The text from the last '.' onward is dropped, so
                            // "pages/index/index.html" becomes "pages/index/index". A path with no
                            // '.' stays whole, and no current page gives "".
                            val index = it.lastIndexOf('.')
                            it.substring(0, if (index < 0) it.length else index)
                        } ?: ""
                        params.put("sendMessagePath", path)
                    }
                    apiListener.invokeAidlApi(openType) {
                        if (contact(params.toString())) {
                            callback?.onSuccess(JSONObject())
                        } else {
                            callback?.onFail()
                        }
                    }
                }
            }
        }
    }
}
