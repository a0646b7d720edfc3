package com.syvonix.lib.applet.api.console

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager

import org.json.JSONObject

/**
 * Initialization happens only when Paint2.isVConsoleEnabled allows it for this activity; otherwise
 * the call fails without touching the manager.
 */
class VConsoleApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("initVConsole")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "initVConsole" -> {
                if (VConsoleManager.canShowConsole(activity)) {
                    activity.finAppletContainer.vConsoleManager.showButton()
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    companion object ConsoleMarker
}
