package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ui.util.FileUtil
import java.io.File
import java.io.FileInputStream

/**
 * Serves the applet's `finfile://` files to its web views.
 */
object WebViewClientHandler {

    private const val FIN_FILE_SCHEME = "finfile://"

    fun interceptRequest(context: Context, appConfig: AppConfig, url: String?): WebResourceResponse? {
        if (url == null || !url.startsWith(FIN_FILE_SCHEME)) {
            return null
        }
        // The whole URL, scheme included, goes to AppConfig, and a null path ends the
        // interception.
        val path = appConfig.getLocalFileAbsolutePath(context, url) ?: return null
        val file = File(path)
        // Directories and missing files fall through to the web view's normal loading.
        if (!file.isFile) {
            return null
        }
        return WebResourceResponse(FileUtil.getMimeTypeForFile(file), null, FileInputStream(file))
    }

    /**
     * What the page learns from its web view client.
     */
    interface Callback {
        fun doUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean)

        fun onPageFinished(webView: WebView, url: String)

        fun onReceivedError(view: WebView?, url: String?, isForMainFrame: Boolean, description: String?)

        fun onPageStarted(webView: WebView, url: String)
    }
}
