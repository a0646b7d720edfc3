/*
 * Serves getMenuButtonBoundingClientRect by taking the capsule's button container from the hosting
 * FinAppHomeActivity and returning the rectangle JSON built by MenuButtonRectCalculator.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class MenuButtonRectModule(mActivity: Activity) : BaseApi(mActivity) {

    /**
     * The calculator is created on the first request, not together with the module.
     */
    private val menuHandlerLazy = lazy { MenuButtonRectCalculator(mActivity) }
    private val menuHandler by menuHandlerLazy

    override fun apis(): Array<String> {
        return arrayOf("getMenuButtonBoundingClientRect")
    }

    /**
     * Other event names are ignored and get no callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getMenuButtonBoundingClientRect" -> handleGetRect(callback)
        }
    }

    /**
     * Fails without a message when the context is not a FinAppHomeActivity or the capsule has no
     * button container.
     */
    private fun handleGetRect(callback: ICallback) {
        val ctx = context
        if (ctx is FinAppHomeActivity) {
            val buttonContainer = ctx.finAppletContainer.getCapsuleView().buttonContainer
            if (buttonContainer != null) {
                callback.onSuccess(menuHandler.getMenuButtonRect(buttonContainer))
            } else {
                callback.onFail()
            }
        } else {
            callback.onFail()
        }
    }

    companion object

}
