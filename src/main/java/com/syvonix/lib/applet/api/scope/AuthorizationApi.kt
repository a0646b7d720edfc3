/*
 * Handles the applet authorization calls, routed by event name. "authorize" checks a requested
 * scope and asks the scope manager to grant it. "getSetting" reports the enabled flag of each
 * stored scope, and "openSetting" starts a settings screen for the current applet. Each call
 * builds a new AppletScopeManager for the app id in AppletManager.finAppInfo, so this class keeps
 * no scope state. When the settings screen returns, the current settings go back through
 * getSetting, so an openSetting caller gets the authSetting map and not a plain acknowledgement.
 */
package com.syvonix.lib.applet.api.scope

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.ui.util.createIntent
import org.json.JSONObject

/**
 * 授权相关接口实现
 */
class AuthorizationApi(context: Context) : BaseApi(context) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Unknown events fall into the empty else branch, so their callback is never called.
        when (event) {
            "authorize" -> authorize(event, param, callback)
            "getSetting" -> getSetting(event, param, callback)
            "openSetting" -> openSetting(event, param, callback)
            else -> {
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback?
    ) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        // Only results for this class's request code that carry a callback are answered here;
        // other results are left to the base class.
        if (requestCode == REQUEST_CODE && callback != null) {
            // The reply is labelled "openSetting" because it answers the call that opened the
            // settings screen.
            getSetting("openSetting", JSONObject(), callback)
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("openSetting", "getSetting", "authorize")
    }

    private fun authorize(event: String, param: JSONObject, callback: ICallback) {
        val scope = param.optString("scope")
        val appletScopeManager = AppletScopeManager(
            context,
            AppletManager.finAppInfo.appId
        )
        // A null result means the scope is not recognised; invalidScope is reported and no grant
        // request is made.
        val scopeCodeBean = appletScopeManager.isScopeValid(context, scope)
        if (scopeCodeBean == null) {
            invalidScope(callback, event)
            return
        }
        appletScopeManager.requestScope(scopeCodeBean, AuthorizeCallback(callback, event))
    }

    private fun getSetting(event: String, param: JSONObject, callback: ICallback) {
        val appletScopeManager = AppletScopeManager(
            context,
            AppletManager.finAppInfo.appId
        )
        val scopeList = appletScopeManager.appletScopeList
        val authSetting = JSONObject()
        // Builds a map from scope name to enabled flag; if a scope name appears twice, put keeps
        // the later value.
        scopeList.forEach {
            authSetting.put(it.scope, it.enable)
        }
        val res = apiOk(event)
        res.put("authSetting", authSetting)
        callback.onSuccess(res)
    }

    private fun openSetting(event: String, param: JSONObject, callback: ICallback) {
        val appInfo = AppletManager.finAppInfo
        val intent = createIntent(context, AppletScopeSettingActivity::class.java,
            "appId" to appInfo.appId, "appTitle" to appInfo.appTitle)
        // The result comes back through onActivityResult with this same request code.
        callback.startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * Turns the grant decision into either a success or authDeny, both under the event name of the
     * original call.
     */
    class AuthorizeCallback(private val callback: ICallback, private val event: String) :
        AppletScopeRequestCallback {
        override fun allow(allow: Boolean) {
            if (allow) {
                callback.onSuccess(apiOk(event))
            } else {
                authDeny(callback, event)
            }
        }
    }

    companion object {
        private const val REQUEST_CODE = 1024
    }
}
