/*
 * Routes four mini-program navigation events, plus activity results, to a single
 * NavigateModuleHandler built from the hosting activity and apiListener. The names in apis() match
 * the when branches one to one. goToMiniProgram is served by navigateToMiniProgramWithInfo, and
 * exitMiniProgram calls closeApplet without passing the param.
 */
package com.syvonix.lib.applet.api.handler

import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class AppletNavigateApi(activity: FinAppHomeActivity, apiListener: ApiListener) : BaseApi(activity) {

    /**
     * Created on first use by either invoke or onActivityResult and then shared by both, so a
     * result reaches the same instance that served earlier events.
     */
    private val appletNavigateModuleHandler by lazy { NavigateModuleHandler(activity, apiListener) }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "navigateToMiniProgram" -> {
                appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            }
            "navigateBackMiniProgram" -> {
                appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
            }
            "goToMiniProgram" -> {
                appletNavigateModuleHandler.navigateToMiniProgramWithInfo(param, callback)
            }
            "exitMiniProgram" -> {
                appletNavigateModuleHandler.closeApplet(callback)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        appletNavigateModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "navigateToMiniProgram",
                "navigateBackMiniProgram",
                "goToMiniProgram",
                "exitMiniProgram"
        )
    }
}
