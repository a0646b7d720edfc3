/*
 * Handles initVConsole by first asking Paint2.isVConsoleEnabled about this activity. When that
 * allows it, the container's VConsoleManager shows its button and the callback succeeds with null.
 * Otherwise the callback fails and the manager is left untouched.
 */
package com.syvonix.lib.applet.api.console

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.console.Paint2
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager

import org.json.JSONObject

class VConsoleApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("initVConsole")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Only initVConsole is matched, so any other event name leaves the callback uncalled.
        when (event) {
            "initVConsole" -> {
                if (Paint2.isVConsoleEnabled(activity)) {
                    activity.finAppletContainer.vConsoleManager().initialize()
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    companion object ConsoleMarker
}

/**
 * Sets the applet's vConsole up: its button shows on the pages.
 */
private fun VConsoleManager.initialize() = showButton()
