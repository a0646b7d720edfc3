package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.domain.DomainChecker

/**
 * The embedded H5 web view of a page (the web-view component). Its JS calls the web APIs through
 * this bridge; the page's view id names it towards the service.
 */
@SuppressLint("ViewConstructor")
class HtmlWebLayout(
    context: Context,
    private val appConfig: AppConfig,
    private val webApisManager: WebApisManager,
    private val pageWebView: PageWebView,
    private val callback: Callback
) : FrameLayout(context), IBridge {

    val webView = FinWebView(context)

    /**
     * Set when the next history update must start a fresh history, e.g. after a reLaunch.
     */
    var needClearWebViewHistory = false

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    val viewId: Int
        get() = pageWebView.viewId

    val url: String?
        get() = webView.url

    val userAgent: String?
        get() = webView.settings.userAgentString

    init {
        webView.setJsHandler(this)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (!URLUtil.isNetworkUrl(url) && !URLUtil.isAssetUrl(url) && !URLUtil.isAboutUrl(url)) {
                    return AppletManager.AppConfigManager.getDomainChecker()?.openUrl(context, url) ?: false
                }
                return false
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if (needClearWebViewHistory) {
                    needClearWebViewHistory = false
                    view.clearHistory()
                }
                callback.onStateChanged()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                if (title != null) {
                    callback.onReceivedTitle(title)
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                val activity = context as? Activity ?: return false
                this@HtmlWebLayout.filePathCallback?.onReceiveValue(null)
                this@HtmlWebLayout.filePathCallback = filePathCallback
                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                return try {
                    activity.startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER)
                    true
                } catch (e: Exception) {
                    this@HtmlWebLayout.filePathCallback = null
                    false
                }
            }
        }
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Shows the layer and loads url; a web page outside the applet's business domains shows the
     * illegal-domain page instead.
     */
    fun loadUrl(url: String, header: Map<String, String>?) {
        visibility = VISIBLE
        val result = AppletManager.AppConfigManager.getDomainChecker()?.checkBusinessDomain(url)
        if (result != null && !result.isLegal()) {
            webView.loadUrl(DomainChecker.getErrorPageUrl(result))
            return
        }
        webView.loadUrl(url, header ?: emptyMap())
    }

    fun loadUrl(url: String) {
        loadUrl(url, null)
    }

    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        webView.evaluateJavascript(script, resultCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            return
        }
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        filePathCallback = null
    }

    /**
     * Goes one page back inside the layer; false when it is hidden or has no page to go back to.
     */
    fun goBack(): Boolean {
        if (!isShowing()) {
            return false
        }
        webView.goBack()
        return true
    }

    /**
     * True while the layer is visible and has pages to go back to, so back stays inside it.
     */
    fun isShowing(): Boolean = visibility == VISIBLE && webView.canGoBack()

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "invoke event=$event params=$params callbackId=$callbackId")
        webApisManager.invoke(Event(event, params, callbackId), this)
    }

    override fun invoke(event: String?, params: String?): String? {
        FinAppTrace.d(TAG, "invoke event=$event params=$params")
        return webApisManager.invokeSync(Event(event, params))
    }

    override fun callback(callbackId: String?, result: String?) {
        webView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result))
    }

    /**
     * Events of the H5 page go to the service, on behalf of the page holding this layer.
     */
    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "publish event=$event params=$params viewIds=$viewIds")
        (context as? FinAppHomeActivity)?.notifyServiceSubscribeHandler(event, params, viewId)
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
    }

    override fun webCallback(callbackId: String?, result: String?) {
    }

    interface Callback {
        fun onReceivedTitle(title: String)

        fun onStateChanged()
    }

    companion object {
        private const val TAG = "HtmlWebLayout"
        private const val REQUEST_CODE_FILE_CHOOSER = 0x4857
    }
}
