/*
 * Exposes a single "downloadFile" event to the applet bridge and hands each call to a
 * DownloadModuleHandler that owns the transfers. Other event names fail at once, abort cancels one
 * task by id, and onDestroy cancels every outstanding transfer.
 */
package com.syvonix.lib.applet.api.upload

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class DownloadFileApi(context: Context?, apiListener: ApiListener) : BaseApi(context) {
    /**
     * The context must not be null; construction throws otherwise.
     */
    private val taskManager = DownloadModuleHandler(context!!, apiListener)

    private fun download(event: String, param: JSONObject, callback: ICallback) {
        taskManager.download(event, param, callback)
    }

    override fun apis(): Array<String> {
        return arrayOf(API_DOWNLOAD)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_DOWNLOAD -> {
                download(event, param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    override fun onDestroy() {
        taskManager.abortAll()
    }

    fun abort(taskId: String) {
        taskManager.abort(taskId)
    }

    companion object {

        private const val API_DOWNLOAD = "downloadFile"
    }

}
