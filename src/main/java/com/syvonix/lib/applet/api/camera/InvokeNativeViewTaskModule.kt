/*
 * Forwards each invokeNativeViewTask call to the activity's current page, passing the parameters
 * as a JSON string along with the caller's callback.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InvokeNativeViewTaskModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("invokeNativeViewTask")
    }

    /**
     * The event name is not checked, and when there is no current page the call is dropped without
     * invoking the callback.
     */
    override fun invoke(event: String?, param: JSONObject, callback: ICallback?) {
        activity.currentPage?.invokeNativeViewTask(param.toString(), callback)
    }

}
