package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcRequestCallback
import org.json.JSONObject

/**
 * Passes the host's answer of a request (AidlApiReceiver) on to the applet's callback; a result
 * that is no JSON object answers an empty success.
 */
fun callbackDelegate(callback: ICallback): IpcRequestCallback = object : IpcRequestCallback.Stub() {

    override fun onSuccess(result: String?) {
        // A null or non-object result answers an empty success. For example, "true" gives {}.
        callback.onSuccess(runCatching { JSONObject(result.orEmpty()) }.getOrDefault(JSONObject()))
    }

    override fun onFailure(code: Int, message: String) {
        // An empty message answers "<event>:fail". Otherwise BridgeCallback puts "<event>:fail "
        // in front of it.
        if (message.isEmpty()) callback.onFail() else fail(callback, message)
    }

    override fun onCancel() {
        callback.onCancel()
    }
}
