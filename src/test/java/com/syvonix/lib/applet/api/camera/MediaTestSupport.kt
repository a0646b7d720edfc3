package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.main.AppletTestSupport

/**
 * Shared by every answerLater call, so each answer's prefix is unique.
 */
private var nextCallbackId = 9000

/**
 * Invokes the API as the service's JS does; the returned function waits for the answer's JSON
 * text (for calls the test has to play something for, as an activity result, before they answer).
 */
fun AppletTestSupport.LaunchedApplet.answerLater(support: AppletTestSupport, event: String, params: String): () -> String {
    val callbackId = nextCallbackId++
    support.serviceBridge(serviceWebView).invoke(event, params, callbackId.toString())
    // Runs the call's first steps now, so the test can see an activity it started before waiting
    // for the answer.
    support.idle()
    val prefix = "javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,"
    return {
        var answer: String? = null
        support.idleUntil {
            answer = serviceScripts.firstOrNull { it.startsWith(prefix) }
            answer != null
        }
        // Settles any work queued after the answer.
        support.idle()
        answer!!.removePrefix(prefix).removeSuffix(")")
    }
}
