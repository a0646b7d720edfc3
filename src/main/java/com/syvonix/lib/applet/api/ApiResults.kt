package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The answer of an API call carries `errMsg`: "<event>:ok", "<event>:fail" or
 * "<event>:fail <message>".
 */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

fun apiOkString(event: String): String = apiOk(event).toString()

fun apiFail(event: String, message: String? = null): JSONObject =
    JSONObject().put("errMsg", if (message.isNullOrEmpty()) "$event:fail" else "$event:fail $message")

/**
 * Uses toString() when the message is null. For example, an IOException without a message gives
 * "<event>:fail java.io.IOException".
 */
fun apiFail(event: String, t: Throwable): JSONObject = apiFail(event, t.message ?: t.toString())

fun apiFailString(event: String, message: String? = null): String = apiFail(event, message).toString()

/**
 * message becomes the whole errMsg with no event prefix. BridgeCallback adds "<event>:fail "
 * unless the message already starts with "<event>:".
 */
fun fail(callback: ICallback?, message: String) {
    callback?.onFail(JSONObject().put("errMsg", message))
}

/**
 * The user or the host refused the scope the API needs.
 */
fun authDeny(callback: ICallback?, event: String) {
    callback?.onFail(apiFail(event, "auth deny"))
}
