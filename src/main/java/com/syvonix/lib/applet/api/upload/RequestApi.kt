/*
 * Routes the "request" event to a RequestModuleHandler created lazily on first use and fails any
 * other event. abort cancels one task by id and onDestroy cancels all; calling either before any
 * request still creates the handler.
 */
package com.syvonix.lib.applet.api.upload

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class RequestApi(context: Context) : BaseApi(context) {

    private val requestModuleHandler by lazy { RequestModuleHandler(context) }

    override fun apis(): Array<String> {
        return arrayOf(API_REQUEST)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_REQUEST -> requestModuleHandler.request(event, param, callback)
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        requestModuleHandler.cancelAll()
    }

    fun abort(taskId: String) {
        requestModuleHandler.cancel(taskId)
    }

    companion object {

        private const val API_REQUEST = "request"
    }
}
