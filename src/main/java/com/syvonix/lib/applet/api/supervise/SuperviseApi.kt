/*
 * Answers "getSuperviseInfo" with data gathered by SuperviseInfoCollector, unless the global
 * applet config turns that API off. The gathering runs on AsyncTask's thread pool. doInBackground
 * collects the data, serializes it with gSon and parses it back into a JSONObject. onPostExecute
 * then delivers that object to the callback on the main thread.
 */
package com.syvonix.lib.applet.api.supervise

import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.superviseinfo.SuperviseInfoCollector
import org.json.JSONObject

class SuperviseApi(context: Context) : BaseApi(context) {

    companion object {
        private const val GET_SUPERVISE_INFO = "getSuperviseInfo"
    }

    override fun apis(): Array<String> {
        return arrayOf(GET_SUPERVISE_INFO)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            GET_SUPERVISE_INFO -> {
                fetchSuperviseInfo(callback)
            }
        }
    }

    private fun fetchSuperviseInfo(callback: ICallback) {
        if (AppletManager.getConfig().isDisableGetSuperviseInfo) {
            // When the API is turned off, disabled() answers with the API name and no collection
            // is started.
            disabled(callback, GET_SUPERVISE_INFO)
        } else {
            object : AsyncTask<Any, Any, JSONObject>() {
                override fun doInBackground(vararg params: Any): JSONObject {
                    val superviseInfoCollector = SuperviseInfoCollector(context)
                    val superviseInfo = superviseInfoCollector.collectInfo()
                    FinAppTrace.d("SuperviseModule", "getSuperviseInfo:$superviseInfo")
                    val json = gSon.toJson(superviseInfo)
                    // The Gson text is parsed again so that the callback receives an org.json
                    // JSONObject instead of the collector's own type.
                    return JSONObject(json)
                }

                override fun onPostExecute(result: JSONObject) {
                    callback.onSuccess(result)
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

}
