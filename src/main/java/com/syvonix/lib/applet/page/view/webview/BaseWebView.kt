package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicInteger

/**
 * A WebView of the SDK with its own view id, unique in the process. Page JS and the service address
 * a web view by this id.
 */
@SuppressLint("SetJavaScriptEnabled")
open class BaseWebView(context: Context) : WebView(context) {

    val viewId: Int = nextViewId.incrementAndGet()

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        // Pages are loaded from local files and load their scripts from the same folder.
        @Suppress("DEPRECATION")
        settings.allowFileAccessFromFileURLs = true
        @Suppress("DEPRECATION")
        settings.allowUniversalAccessFromFileURLs = false
        settings.mediaPlaybackRequiresUserGesture = false
    }

    /**
     * What a web view needs to know about the page that holds it.
     */
    interface WebViewEventListener {
        fun isRootPage(): Boolean
    }

    companion object {
        private val nextViewId = AtomicInteger()
    }
}
