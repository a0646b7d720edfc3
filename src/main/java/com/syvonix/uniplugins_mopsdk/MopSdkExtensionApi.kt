package com.syvonix.uniplugins_mopsdk

import android.app.Application
import com.alibaba.fastjson.JSON
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.json.JSONObject

/**
 * An extension API served by the uni-app JS: each call of the name reaches the JS callback as
 * {event, params, key}, and JS answers it with MopSdkModule.onSuccess / onFail under that key.
 */
class MopSdkExtensionApi(
    application: Application,
    private val name: String,
    private val jsCallback: UniJSCallback
) : BaseApi(application) {

    override fun apis(): Array<String> = arrayOf(name)

    override fun invoke(event: String, param: JSONObject?, callback: ICallback) {
        val data = com.alibaba.fastjson.JSONObject()
        data["event"] = event
        // Re-parses the org.json text as fastjson; a null param goes out as an empty object.
        data["params"] = JSON.parse(param?.toString() ?: "{}")
        // JS must echo this key so its answer reaches this callback.
        data["key"] = MopSdkModule.addExtensionCallBack(callback)
        // KeepAlive lets the same JS callback fire for every later call, not only the first.
        jsCallback.invokeAndKeepAlive(data)
    }
}
