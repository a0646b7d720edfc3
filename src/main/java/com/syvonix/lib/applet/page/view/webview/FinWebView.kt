package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.ui.util.isMainThread

/**
 * A web view whose JS talks to native code through an [IBridge], exposed to JS under
 * [jsInterfaceName]. Native code answers with `javascript:` calls through [loadJavaScript].
 */
open class FinWebView(context: Context) : BaseWebView(context) {

    private var onScrollListener: OnScrollListener? = null

    /**
     * The name of the native object in JS.
     */
    protected open val jsInterfaceName: String = JS_INTERFACE_NAME

    fun setJsHandler(bridge: IBridge) {
        addJavascriptInterface(JsInterface(bridge), jsInterfaceName)
    }

    /**
     * Runs a script (a `javascript:` URL text is run as it is) on the main thread.
     */
    fun loadJavaScript(js: String) {
        runOnMain { evaluateJavascript(js, null) }
    }

    fun setScrollBarEnabled(enabled: Boolean, fadingEnabled: Boolean) {
        isVerticalScrollBarEnabled = enabled
        isHorizontalScrollBarEnabled = enabled
        isScrollbarFadingEnabled = fadingEnabled
    }

    fun setOnScrollListener(listener: OnScrollListener?) {
        onScrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListener?.onScrollChanged(l, t, oldl, oldt)
    }

    interface OnScrollListener {
        /**
         * New and old scroll positions.
         */
        fun onScrollChanged(dx: Int, dy: Int, oldDx: Int, oldDy: Int)
    }

    /**
     * The object JS calls. JS calls arrive on a background thread; all but the synchronous invoke,
     * which must return its answer, are handed to the main thread.
     */
    private class JsInterface(private val bridge: IBridge) : IBridge {

        @JavascriptInterface
        override fun publish(event: String?, params: String?, viewIds: String?) {
            runOnMain { bridge.publish(event, params, viewIds) }
        }

        @JavascriptInterface
        override fun invoke(event: String?, params: String?, callbackId: String?) {
            runOnMain { bridge.invoke(event, params, callbackId) }
        }

        @JavascriptInterface
        override fun invoke(event: String?, params: String?): String? {
            return bridge.invoke(event, params)
        }

        @JavascriptInterface
        override fun callback(callbackId: String?, result: String?) {
            runOnMain { bridge.callback(callbackId, result) }
        }

        @JavascriptInterface
        override fun webPublish(event: String?, params: String?, viewIds: String?) {
            runOnMain { bridge.webPublish(event, params, viewIds) }
        }

        @JavascriptInterface
        override fun webInvoke(event: String?, params: String?, callbackId: String?) {
            runOnMain { bridge.webInvoke(event, params, callbackId) }
        }

        @JavascriptInterface
        override fun webCallback(callbackId: String?, result: String?) {
            runOnMain { bridge.webCallback(callbackId, result) }
        }
    }

    companion object {
        const val JS_INTERFACE_NAME = "FinChatJSBridge"

        private fun runOnMain(block: () -> Unit) {
            if (isMainThread()) {
                block()
            } else {
                MainHandler.getHandler().post(block)
            }
        }
    }
}
