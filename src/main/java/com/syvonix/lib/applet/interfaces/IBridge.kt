package com.syvonix.lib.applet.interfaces

/**
 * What applet JS calls in a web view. Each web view exposes its bridge to JS as a
 * `@JavascriptInterface` object, so implementations annotate these methods.
 */
interface IBridge {

    fun publish(event: String?, params: String?, viewIds: String?)

    /**
     * The asynchronous form: the result goes back later to the JS callback named by callbackId.
     */
    fun invoke(event: String?, params: String?, callbackId: String?)

    /**
     * The synchronous form: the result goes straight back to the JS caller.
     */
    fun invoke(event: String?, params: String?): String?

    fun webPublish(event: String?, params: String?, viewIds: String?)

    fun webInvoke(event: String?, params: String?, callbackId: String?)

    fun webCallback(callbackId: String?, result: String?)

    fun callback(callbackId: String?, result: String?)
}
