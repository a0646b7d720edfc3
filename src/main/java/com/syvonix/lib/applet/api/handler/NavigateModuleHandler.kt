/*
 * Handles requests from a running applet to open another applet by path, to open one with a
 * prepared info string, to return to the applet that opened this one, and to close the current
 * one. Each navigation method first checks its JSON parameters, reporting failure through fail and
 * returning early. It then passes a function to apiListener.invokeAidlApi, and the receiver that
 * function gets makes the remote call. Results come back in one of two ways: directly after
 * callRemoteApi returns, or, for navigateToMiniProgram, through IpcRequestCallback methods that
 * post back to the UI thread. The applet's own identity is read from AppConfigManager on every
 * call, and the Gson used for serialization is built lazily.
 */
package com.syvonix.lib.applet.api.handler

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AidlApiReceiver
import com.syvonix.lib.applet.ipc.IpcRequestCallback
import com.syvonix.lib.applet.main.AppletManager.AppConfigManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject

class NavigateModuleHandler(private val activity: FinAppHomeActivity, apiListener: ApiListener) {
    private val apiListener: ApiListener
    /**
     * Built through GsonFactory on the first getGson() call, so a handler that never serializes
     * never builds one.
     */
    private val gson: Lazy<Gson> = lazy(GsonFactory)

    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        // Parameters that JsonArrayConverter.isEmpty flags are rejected before any field is read.
        if (JsonArrayConverter.isEmpty(param)) {
            fail(callback, "param is null")
            return
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            fail(callback, "invalid appId")
            return
        }
        val myAppId = AppConfigManager.getAppId() ?: ""
        // Navigating to the current applet's own id is refused; a null own id is compared as an
        // empty string, which cannot equal the non-empty appId checked above.
        if (appId == myAppId) {
            fail(callback, "can not navigate to  myself")
            return
        }
        var path = param.optString("path")
        // optString yields the text "null" when the field holds JSON null, so that spelling is
        // cleared to an empty path.
        if (path == "null") {
            path = ""
        }
        val map = HashMap<String, String>()
        // Splits at the first '?': "pages/a?x=1&y=2" gives path "pages/a" and query "x=1&y=2";
        // with no '?' the whole string is the path and no query key is stored.
        map["path"] = path.substringBefore("?", path)
        val query = path.substringAfter("?", "")
        if (query.isNotEmpty()) {
            map["query"] = query
        }
        // The caller's own appId is always included, and the supplied extraData is nested only
        // when present, after being converted from org.json text into a Gson tree.
        val extraData = JsonObject()
        extraData.add("appId", JsonPrimitive(myAppId))
        param.opt("extraData")?.let {
            extraData.add("extraData", getGson().fromJson(it.toString(), JsonElement::class.java))
        }
        val envVersion = param.optString("envVersion")
        // map["query"] is null when the path had no '?'; StartParams is serialized to JSON for the
        // remote call.
        val startParams = FinAppInfo.StartParams(map["path"], map["query"], null, extraData)
        apiListener.invokeAidlApi("navigateToApp", object : Function1<AidlApiReceiver, Void?> {
            override fun invoke(receiver: AidlApiReceiver): Void? {
                try {
                    // Pass the store's API server along only when one is configured
                    val server = AppConfigManager.getFinAppInfo().finStoreConfig.apiServer
                    // Both branches handle the result the same way and differ only in whether
                    // server is passed as the first argument.
                    if (TextUtils.isEmpty(server)) {
                        receiver.callRemoteApi(appId, getGson().toJson(startParams), myAppId, activity.finAppletContainer.getContainerView(),
                            object : IpcRequestCallback.Callback {
                                override fun onFail(code: Int, message: String?) {
                                    // Failures are posted to the UI thread, and a null message is
                                    // reported as an empty string.
                                    activity.runOnUiThread { fail(callback, message ?: "") }
                                }

                                override fun onSuccess(result: String?) {
                                    activity.runOnUiThread {
                                        var variant: JSONObject? = null
                                        try {
                                            // A null or non-JSON result is swallowed and reported
                                            // as success with a null object, not as a failure.
                                            variant = JSONObject(result ?: "")
                                        } catch (e: Exception) {
                                        }
                                        callback.onSuccess(variant)
                                    }
                                }

                                // Cancellation is ignored, so the applet's callback gets no answer
                                // in that case.
                                override fun onCancel() {}
                            })
                    } else {
                        receiver.callRemoteApi(server, appId, getGson().toJson(startParams), myAppId, activity.finAppletContainer.getContainerView(),
                            object : IpcRequestCallback.Callback {
                                override fun onFail(code: Int, message: String?) {
                                    activity.runOnUiThread { fail(callback, message ?: "") }
                                }

                                override fun onSuccess(result: String?) {
                                    activity.runOnUiThread {
                                        var variant: JSONObject? = null
                                        try {
                                            variant = JSONObject(result ?: "")
                                        } catch (e: Exception) {
                                        }
                                        callback.onSuccess(variant)
                                    }
                                }

                                override fun onCancel() {}
                            })
                    }
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    // A RemoteException fails the request on whatever thread runs this function,
                    // without the runOnUiThread hop used by the remote callbacks.
                    fail(callback, "fail to navigate")
                }

                return null
            }
        })
    }

    fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s, param:%s", "navigateBackMiniProgram", param))
        val appId = AppConfigManager.getFinAppInfo().fromAppId
        // A null or blank fromAppId means no source applet is recorded, so going back is refused.
        if (appId == null || appId.isBlank()) {
            FinAppTrace.d(TAG, "navigateBackMiniProgram fromAppId is $appId")
            fail(callback, "not MiniProgram can navigate back")
            return
        }
        val extraData = param.opt("extraData")
        apiListener.invokeAidlApi("navigateBackApp", object : Function1<AidlApiReceiver, Void?> {
            override fun invoke(receiver: AidlApiReceiver): Void? {
                try {
                    // Sends this applet's id, the extraData as JSON text ("{}" when absent), and
                    // the source applet's id.
                    receiver.callRemoteApi(AppConfigManager.getAppId()
                        ?: "", extraData?.toString() ?: "{}", appId)
                    // fromAppId is cleared only after the call returns, so a repeated back
                    // navigation fails the blank check; success is reported before the applet
                    // closes.
                    AppConfigManager.getFinAppInfo().fromAppId = null
                    callback.onSuccess(null)
                    activity.closeApplet()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    fail(callback, "fail to navigate")
                }

                return null
            }
        })
    }

    fun navigateToMiniProgramWithInfo(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        if (JsonArrayConverter.isEmpty(param)) {
            fail(callback, "param is null")
            return
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            fail(callback, "invalid appId")
            return
        }
        val myAppId = AppConfigManager.getAppId() ?: ""
        if (appId == myAppId) {
            fail(callback, "can not navigate to  myself")
            return
        }
        // info is passed to callRemoteApi as-is, with no path splitting or extraData wrapping as
        // in navigateToMiniProgram.
        val info = param.optString("info")
        if (TextUtils.isEmpty(info)) {
            fail(callback, "info is null")
            return
        }
        apiListener.invokeAidlApi("navigateToApp", object : Function1<AidlApiReceiver, Void?> {
            override fun invoke(receiver: AidlApiReceiver): Void? {
                try {
                    receiver.callRemoteApi(appId, info, activity.finAppletContainer.getContainerView())
                    // Success is reported as soon as callRemoteApi returns, with no remote result
                    // attached.
                    callback.onSuccess(null)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    fail(callback, "fail to navigate")
                }

                return null
            }
        })
    }

    fun closeApplet(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        // Closes before reporting success, the reverse of the order in navigateBackMiniProgram.
        activity.closeApplet()
        callback.onSuccess(null)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Only a non-OK result gets an answer, through onCancel; an OK result gets no callback,
        // and requestCode and data are never examined.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
        }
    }

    private fun getGson(): Gson {
        return gson.value
    }

    companion object {

        private val TAG = "AppletNavigateModuleHandler"
    }

    init {
        this.apiListener = apiListener
    }
}
