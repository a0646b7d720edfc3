package com.syvonix.lib.applet.main

import android.content.Context
import android.os.Looper
import com.syvonix.lib.applet.page.view.webview.PageWebView

/**
 * Keeps one page web view made ahead, while the main thread is idle, for the next page to open.
 */
class WebViewPool(private val context: Context) {

    private var spare: PageWebView? = null

    fun obtainPageWebView(): PageWebView {
        // A ready spare is handed out once and then cleared, so no two pages share a view.
        val webView = spare ?: PageWebView(context)
        spare = null
        // The handler returns false, so it runs once. The null check stops repeated calls from
        // building more than one spare.
        Looper.myQueue().addIdleHandler {
            if (spare == null) {
                spare = PageWebView(context)
            }
            false
        }
        return webView
    }
}
