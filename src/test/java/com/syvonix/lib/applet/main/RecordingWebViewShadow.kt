package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every URL and script a web view was given, in order, where ShadowWebView keeps the last.
 */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {

    val loadedUrls = mutableListOf<String>()

    /**
     * Every script the page got, by javascript: URL or evaluated, in order.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        // Every URL is kept, javascript: ones included. Calling super keeps ShadowWebView's own
        // last-value getters, such as lastLoadDataWithBaseURL, working.
        loadedUrls.add(url)
        // javascript: URLs also count as scripts, so scripts keeps both kinds in call order.
        if (url.startsWith("javascript:")) {
            scripts.add(url)
        }
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
