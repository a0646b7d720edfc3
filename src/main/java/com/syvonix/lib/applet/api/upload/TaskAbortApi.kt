/*
 * Cancels a running request, download or upload by taskId, choosing the API from the "type"
 * parameter, which defaults to "request". An empty taskId, an unknown type or a missing API does
 * nothing, and the callback is never called.
 */
package com.syvonix.lib.applet.api.upload

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class TaskAbortApi(context: Context, private val requestApi: RequestApi?, private val downloadApi: DownloadFileApi?, private val uploadApi: FileUploadApi?) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        val type = param.optString("type", "request")
        val taskId = param.optString("taskId")
        if (taskId.isNullOrEmpty()) return
        when (type) {
            "downloadFile" -> downloadApi?.abort(taskId)
            "uploadFile" -> uploadApi?.cancelTask(taskId)
            "request" -> requestApi?.abort(taskId)
        }
    }
}
