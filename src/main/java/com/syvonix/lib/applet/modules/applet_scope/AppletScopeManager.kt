package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.ui.util.runOnUiThread

/**
 * The user's decisions on one applet's scopes, kept per appId. A scope not decided yet is asked
 * for with a dialog and the answer is kept; a decided scope is answered without asking until it
 * is changed on the setting screen.
 */
class AppletScopeManager(private val context: Context, appId: String?) {

    /**
     * One preferences file per appId. A null appId maps to the same file as an empty one.
     */
    private val preferences =
        context.getSharedPreferences("fin_applet_scope_${appId.orEmpty()}", Context.MODE_PRIVATE)

    /**
     * The scopes decided for this applet, with the decision in enable.
     */
    val appletScopeList: List<AppletScopeBean>
        get() = AppletScopeBean.SCOPE_NAMES.keys
            .filter { preferences.contains(it) }
            .mapNotNull { scope ->
                AppletScopeBean.getBean(context, scope)?.also { it.enable = preferences.getBoolean(scope, false) }
            }

    /**
     * The bean of a known scope, or null.
     */
    fun isScopeValid(context: Context, scope: String): AppletScopeBean? = AppletScopeBean.getBean(context, scope)

    fun setScopeEnable(scope: String, enable: Boolean) {
        // apply writes to disk in the background, but the next contains or getBoolean already sees
        // the new value.
        preferences.edit().putBoolean(scope, enable).apply()
    }

    fun requestScope(bean: AppletScopeBean, callback: AppletScopeRequestCallback) {
        requestScope(bean) { callback.allow(it) }
    }

    /**
     * An unknown scope is refused.
     */
    fun requestScope(scope: String, callback: (Boolean) -> Unit) {
        val bean = AppletScopeBean.getBean(context, scope)
        if (bean == null) {
            callback(false)
        } else {
            requestScope(bean, callback = callback)
        }
    }

    /**
     * Allowed only when every scope is; asks for them one after another and stops at the first
     * refusal.
     */
    fun requestScope(vararg beans: AppletScopeBean, callback: (Boolean) -> Unit) {
        val bean = beans.firstOrNull()
        if (bean == null) {
            // An empty list of scopes counts as allowed. This is also how the chain ends after the
            // last scope is allowed.
            callback(true)
            return
        }
        // Recurses on the rest of the array, so scopes are decided in the given order and the
        // callback gets one answer at the end.
        val next = { allow: Boolean ->
            if (allow) requestScope(*beans.copyOfRange(1, beans.size), callback = callback) else callback(false)
        }
        // contains, rather than getBoolean, separates a decided scope from an undecided one,
        // because a refusal is stored as false.
        if (preferences.contains(bean.scope)) {
            next(preferences.getBoolean(bean.scope, false))
        } else {
            ask(bean, next)
        }
    }

    private fun ask(bean: AppletScopeBean, answer: (Boolean) -> Unit) {
        // The dialog needs the UI thread, so the answer comes on the UI thread even when the
        // request did not.
        context.runOnUiThread {
            // context must be able to show a dialog, such as an activity.
            AlertDialog.Builder(context)
                .setTitle(R.string.fin_applet_scope_request_title)
                .setMessage(context.getString(R.string.fin_applet_scope_request_message, bean.name))
                .setCancelable(false)
                .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ ->
                    setScopeEnable(bean.scope, true)
                    // The decision is stored before answering, so the next request is answered
                    // without asking.
                    answer(true)
                }
                .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ ->
                    setScopeEnable(bean.scope, false)
                    answer(false)
                }
                .show()
        }
    }
}
