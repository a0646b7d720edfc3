/*
 * Exposes two applet-management events. Each one posts a signed JSON request to the store's
 * apiServer and returns the parsed reply through an ICallback. invoke sends the event name to
 * fetchAppletList or fetchAppletVersions, and both follow the same flow: read config, reject a
 * missing userId, build and sign the body, enqueue it, then report through HANDLER. Every enqueued
 * Call stays in pendingCalls until its callback runs, so onDestroy can cancel whatever is still in
 * flight.
 */
package com.syvonix.lib.applet.api.handler

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.syvonix.lib.applet.ui.util.addCommonHeaders
import com.syvonix.lib.applet.utils.OkHttpUtil
import org.json.JSONObject
import java.io.IOException
import java.util.Vector

class AppletManageApi(context: Context) : BaseApi(context) {

    /**
     * Vector is synchronized, which matters because calls are added on the invoking thread and
     * removed from OkHttp's callback threads.
     */
    private val pendingCalls = Vector<Call>()

    override fun apis(): Array<String> {
        return arrayOf(
                "manageAppletGetList",
                "manageAppletGetVersions"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "manageAppletGetList" -> {
                fetchAppletList(param, callback)
            }
            "manageAppletGetVersions" -> {
                fetchAppletVersions(param, callback)
            }
        }
    }

    private fun fetchAppletList(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("a", "invoke event:manageAppletGetList, param:$param")
        val appInfo = AppletManager.AppConfigManager.getFinAppInfo()
        val store = appInfo.finStoreConfig
        val config = AppletManager.AppConfigManager.getFinAppConfig()
        val appId = appInfo.appId
        // The list is scoped to the host app's own appId, so without one no request is sent and
        // the caller fails at once.
        if (appId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val userId = config.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        // The request carries apiServer and userId as extra key/value entries beside appId, and
        // generateSign is called only once all of them are in place.
        val reqList = ArrayList<AppletInfoReqExt>()
        reqList.add(AppletInfoReqExt("apiServer", store.apiServer))
        reqList.add(AppletInfoReqExt("userId", userId))
        val req = GetUserManageAppletListReq(appId, reqList)
        req.generateSign(store.sdkSecret, store.cryptType)
        val url = "${store.apiServer}/api/v1/mop/runtime/manage/app-list"
        val requestBuilder = Request.Builder().url(url)
        val request = requestBuilder
                .addCommonHeaders(store.sdkKey, store.fingerprint, store.cryptType)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gSon.toJson(req)))
                .build()
        val call = OkHttpUtil.newCall(request)
        // The call is added before enqueue so that onDestroy can cancel it while the response is
        // still pending; each callback below removes it again.
        pendingCalls.add(call)
        call.enqueue(object : Callback {
            // A call cancelled by onDestroy also arrives here as an IOException, so the caller
            // then receives onFail.
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail()
                }
                pendingCalls.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                // A missing body becomes an empty string; that, or a reply that is not a JSON
                // object, makes the JSONObject constructor throw, and the exception is only
                // printed, leaving result without a "data" key.
                try {
                    result.put("data", JSONObject(response.body()?.string() ?: ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                HANDLER.post {
                    // JsonArrayConverter.isEmpty on the result built above chooses between onFail
                    // and onSuccess; on success the server's object sits under "data".
                    if (JsonArrayConverter.isEmpty(result)) {
                        callback.onFail()
                    } else {
                        callback.onSuccess(result)
                    }
                }
                pendingCalls.remove(call)
            }
        })
    }

    private fun fetchAppletVersions(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("a", "invoke event:manageAppletGetVersions, param:$param")
        val appInfo = AppletManager.AppConfigManager.getFinAppInfo()
        val store = appInfo.finStoreConfig
        val config = AppletManager.AppConfigManager.getFinAppConfig()
        // Here appId comes from the caller's param instead of the host config, and optString
        // yields an empty string when the key is absent.
        val appId = param.optString("appId")
        val userId = config.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val reqList = ArrayList<AppletInfoReqExt>()
        reqList.add(AppletInfoReqExt("apiServer", store.apiServer))
        reqList.add(AppletInfoReqExt("userId", userId))
        val req = GetAppletVersionListReq(appId, reqList)
        req.generateSign(store.sdkSecret, store.cryptType)
        val url = "${store.apiServer}/api/v1/mop/runtime/manage/ver-list"
        val requestBuilder = Request.Builder().url(url)
        val request = requestBuilder
                .addCommonHeaders(store.sdkKey, store.fingerprint, store.cryptType)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gSon.toJson(req)))
                .build()
        val call = OkHttpUtil.newCall(request)
        pendingCalls.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail()
                }
                pendingCalls.remove(call)
            }

            // This response is parsed and reported exactly like the app-list response above.
            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                try {
                    result.put("data", JSONObject(response.body()?.string() ?: ""))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                HANDLER.post {
                    if (JsonArrayConverter.isEmpty(result)) {
                        callback.onFail()
                    } else {
                        callback.onSuccess(result)
                    }
                }
                pendingCalls.remove(call)
            }
        })
    }

    override fun onDestroy() {
        // Cancelling can trigger onFailure, which removes from pendingCalls on another thread;
        // looping over an array snapshot keeps the iteration from seeing the vector change
        // underneath it.
        pendingCalls.toTypedArray().forEach {
            it.cancel()
        }
        // Drops any entries whose callbacks have not yet removed them.
        pendingCalls.clear()
    }
}
