/*
 * Runs the applet's service script in a WebView and acts as the bridge between that script and the
 * native side. The init block clears the WebView and registers this object as its script handler.
 * It also sets clients that re-inject the window globals on page start, progress and finish, and
 * that inject package scripts once a page finishes and packages exist. Script calls arrive through
 * invoke, publish and their web variants: API calls go to the APIs manager, published events go to
 * the event listener or to lifecycle handlers, and results return through callback. Native code
 * sends events back through subscribeHandler, loadJs and evaluateJs, while serviceReady records
 * whether the service-ready event has been handled.
 */
package com.syvonix.lib.applet.service

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.AppletContainer
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.debug.AppletDebugSettings
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.pkgmanager.PackageManager.Companion.getSubPackageConfigJsonFileName
import com.syvonix.lib.applet.page.view.vconsole.standalone.StandaloneVConsole
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.view.ServiceWebView
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.toFileUrl
import com.syvonix.xlog.XLogger
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.File

/**
 * Takes the host activity, from which the container, config and app info are read on each access.
 * It also takes the listener that receives lifecycle and page events and the manager that executes
 * API calls.
 */
class ServiceView constructor(
    private val activity: FinAppHomeActivity,
    private val mEventListener: OnEventListener,
    private val mApisManager: ApisManager
) : LinearLayout(activity), IBridge {

    companion object {
        private const val TAG = "AppService"
    }

    /**
     * The WebView is created on first access, which happens in the init block, so it exists for
     * the whole life of this object.
     */
    private val serviceWebViewLazy = lazy { ServiceWebView(activity) }
    private val serviceWebView: ServiceWebView by serviceWebViewLazy
    /**
     * Set by the first service-ready event and read by isServiceReady and hasCache.
     * setServiceReady can change it from outside, which decides whether a later ready event starts
     * the loader again.
     */
    private var serviceReady = false
    /**
     * Evaluated on first access only, so a later change to the standalone console setting does not
     * affect this instance.
     */
    private val standaloneVConsoleLazy = lazy { StandaloneVConsole.isEnabled(activity) }
    private val useStandaloneVConsole: Boolean by standaloneVConsoleLazy
    /**
     * Last launch parameters given to injectLaunchParams, kept so that injectJsIntoWindow can
     * repeat them on every page event.
     */
    private var startParams: FinAppInfo.StartParams? = null

    /**
     * Resolved through the activity on every access, so the getters below always read the
     * container's current config and app info.
     */
    private val finAppletContainer: AppletContainer
        get() = activity.finAppletContainer

    private val appConfig: AppConfig
        get() = finAppletContainer.appConfig

    private val appInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo

    /**
     * A new settings object is built on each read, keyed by the current app id.
     */
    private val appletDebugSettings: AppletDebugSettings
        get() = AppletDebugSettings(context, appInfo.appId)

    init {
        // Clearing history, form data and the cache, with disk files included via true, happens
        // before any page is loaded into the WebView.
        serviceWebView.clearHistory()
        serviceWebView.clearFormData()
        serviceWebView.clearCache(true)
        // The title is set to the view id. onReceivedTitle below resets it whenever a loaded page
        // reports a different title.
        serviceWebView.evaluateJavascript("document.title = ${serviceWebView.viewId}", null)
        // Registers this object as the handler for script calls, so the JavascriptInterface
        // methods below receive them.
        serviceWebView.setJsHandler(this)
        injectJsIntoWindow(serviceWebView)
        serviceWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val level = consoleMessage?.messageLevel()
                // Only error-level console messages are traced; every message is still passed on
                // to the default handler.
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    FinAppTrace.d(
                        TAG,
                        "onConsoleMessage ${consoleMessage?.lineNumber()}, $level, ${consoleMessage?.message()}, ${consoleMessage?.sourceId()}"
                    )
                }
                return super.onConsoleMessage(consoleMessage)
            }

            // Progress can be reported many times per load, and each report re-runs the global
            // injection and tells the listener the service is loading.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                injectJsIntoWindow(view)
                mEventListener.onServiceLoading()
                FinAppTrace.d(TAG, "onProgressChanged $newProgress")
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                val viewIdStr = serviceWebView.viewId.toString()
                if (title != viewIdStr) {
                    view?.also {
                        it.evaluateJavascript("document.title = $viewIdStr", null)
                    }
                }
            }
        }
        serviceWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                mEventListener.onServiceLoading()
                injectJsIntoWindow(view)
                FinAppTrace.d(TAG, "onPageFinished")
                // Package scripts are injected only when the package manager holds packages;
                // otherwise the page has only the globals.
                if (AppletManager.packageManager.hasPackages()) {
                    injectPageFrameAndAppJs()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                mEventListener.onServiceLoading()
                injectJsIntoWindow(view)
                FinAppTrace.d(TAG, "onPageStarted")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // WebResourceError's code and description need API 23, hence the version check; on
                // older devices the error is not traced.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FinAppTrace.d(
                        TAG,
                        "onReceivedError ${request?.url}, ${error?.errorCode}, ${error?.description}"
                    )
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                FinAppTrace.d(
                    TAG,
                    "onReceivedHttpError ${request?.url}, ${errorResponse?.statusCode}, ${errorResponse?.reasonPhrase}"
                )
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                FinAppTrace.d(TAG, "onReceivedSslError ${error?.url}, ${error?.primaryError}")
            }

            // Only traces the request; the default implementation passes its url to the string
            // overload below, where local files are looked up.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                FinAppTrace.d(TAG, "shouldInterceptRequest ${request?.url}")
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? {
                FinAppTrace.d(TAG, "shouldInterceptRequest $url")
                // A non-null resource from the file utility is served directly; a null result
                // falls through to the default, which lets the WebView load the url itself.
                FinFileResourceUtil.getFinFileResource(view.context, url)?.let {
                    return it
                }
                return super.shouldInterceptRequest(view, url)
            }
        }
        addView(serviceWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun notifyLaunchCalled() {
        mEventListener.onLaunchCalled()
    }

    private fun applyUpdate() {
        mEventListener.onApplyUpdate()
    }

    /**
     * Returns an API result to the script. callbackId and result are pasted into the script
     * unquoted, so result must already be a script literal such as JSON; e.g. id 3 and {"ok":1}
     * give ServiceJSBridge.invokeCallbackHandler(3,{"ok":1}). Script logging is off because the
     * bridge call was just logged.
     */
    @JavascriptInterface
    override fun callback(callbackId: String?, result: String?) {
        XLogger.logBridgeCall(appInfo.appId, "callback", null, result)
        val code = "javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)"
            .format(callbackId, result)
        loadJs(code, false)
    }

    /**
     * Asynchronous API entry from the script. The applyUpdate event goes straight to the listener.
     * Every other event is wrapped with its callback id and given to the APIs manager with this
     * object as the bridge.
     */
    @JavascriptInterface
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        val message = "api invoke, event=%s, params=%s, callbackId=%s".format(event, params, callbackId)
        FinAppTrace.d(TAG, message)
        XLogger.logBridgeCall(appInfo.appId, "invoke", event, params)
        if ("applyUpdate" == event) {
            applyUpdate()
        } else {
            mApisManager.invoke(Event(event, params, callbackId), this)
        }
    }

    /**
     * Once the view leaves the window, the WebView is removed and destroyed, and it must not be
     * used after that.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        serviceWebView.destroy()
    }

    /**
     * Routes events published by the script. If the standalone console is on and its manager
     * claims the event, routing stops there. Otherwise log messages are only traced, and the
     * serviceReady, serviceStart and onLaunchCalled events drive lifecycle steps. Every other
     * event, null included, goes to pages through notifyPageSubscribe.
     */
    @JavascriptInterface
    override fun publish(event: String?, params: String?, viewIds: String?) {
        val message = "service publish(), event=%s, params=%s, viewIds=%s".format(event, params, viewIds)
        FinAppTrace.d(TAG, message)
        XLogger.logBridgeCall(appInfo.appId, "publish", event, params)
        // Null arguments become empty strings for the console manager, and its Boolean result
        // decides whether normal routing is skipped.
        if (useStandaloneVConsole && finAppletContainer.getVConsoleManager().subscribeEvent(event.orEmpty(), params.orEmpty(), viewIds.orEmpty())) {
            return
        } else {
            when (event) {
                null -> {
                    notifyPageSubscribe(event, params, viewIds)
                    return
                }
                "custom_event_H5_LOG_MSG" -> {
                    FinAppTrace.d(TAG, params)
                    return
                }
                "custom_event_appDataChange" -> {
                    notifyPageSubscribe(event, params, viewIds)
                    return
                }
                "custom_event_serviceReady" -> {
                    onServiceReady(params)
                    return
                }
                "custom_event_serviceStart" -> {
                    onServiceStart(params)
                    return
                }
                "custom_event_onLaunchCalled" -> {
                    notifyLaunchCalled()
                    return
                }
                "custom_event_initLogs" -> {
                    notifyPageSubscribe(event, params, viewIds)
                    return
                }
                else -> {
                    // event is non-null here because the null case matched first, which lets
                    // contains be called directly.
                    if (event.contains("custom_event_canvas")) {
                        notifyPageSubscribe(event, params, viewIds)
                    } else {
                        notifyPageSubscribe(event, params, viewIds)
                    }
                }
            }
        }
    }

    fun setWebViewBackgroundColor(backgroundColor: Int) {
        serviceWebView.setBackgroundColor(backgroundColor)
    }

    /**
     * Same pattern as callback, but the result goes to the FinChatJSBridge handler for web calls.
     */
    @JavascriptInterface
    override fun webCallback(callbackId: String?, result: String?) {
        XLogger.logBridgeCall(appInfo.appId, "webCallback", null, result)
        val code = "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)".format(callbackId, result)
        loadJs(code, false)
    }

    /**
     * Only logs the call; no handling or callback follows here.
     */
    @JavascriptInterface
    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        XLogger.logBridgeCall(appInfo.appId, "webInvoke", event, params)
    }

    /**
     * Forwards web events to the listener's web subscribe handler; unlike publish, no event is
     * handled here.
     */
    @JavascriptInterface
    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        val message = "service webPublish(), event=%s, params=%s, viewIds=%s".format(event, params, viewIds)
        FinAppTrace.d(TAG, message)
        XLogger.logBridgeCall(appInfo.appId, "webPublish", event, params)
        notifyWebSubscribe(event, params, viewIds)
    }

    /**
     * Works out the page the service starts on and injects the scripts it needs. The path is the
     * launch page URL if one is given, otherwise the root path, both without a leading slash.
     * Packages for the path are fetched off the main thread. On success the page manager is reset
     * and script tags are added on the UI thread; on failure the listener is told the path and
     * package.
     */
    private fun injectPageFrameAndAppJs() {
        val rootPath = appConfig.rootPath.removePrefix("/")
        var path = rootPath
        val startParams = appInfo.startParams
        FinAppTrace.d(TAG, "injectPageFrameAndAppJs startParams : $startParams")
        if (startParams != null) {
            path =
                if (startParams.pageURL.isNullOrBlank()) path else startParams.pageURL.removePrefix("/")
        }
        val finPackageManager = AppletManager.packageManager
        var pack = finPackageManager.findPackageByPagePath(path)
        // If no package matches the requested page, the app package is used with its first
        // non-blank page. ifEmpty falls back to the root path when there is none.
        if (pack == null) {
            // No package for the path: fall back to the app package and its first non-blank page
            pack = finPackageManager.getAppPackage()
            path = pack?.pages?.firstOrNull { !it.isNullOrBlank() }.orEmpty().ifEmpty { rootPath }
        }
        FinAppTrace.d(TAG, "injectPageFrameAndAppJs path : $path, pack : $pack")
        doAsync {
            finPackageManager.getPackages(path, object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>) {
                    FinAppTrace.d(TAG, "injectPageFrameAndPackageJs getPackages result : $result")
                    activity.runOnUiThread {
                        finAppletContainer.pageManager?.reset()
                        val jsDir = finPackageManager.packageStorageDir.toFileUrl()
                        var content = ""
                        // Each file name is marked loaded before its tag is written, so a repeated
                        // call injects nothing new; e.g. with packages a and b where a is already
                        // loaded, only pageframe.js (if new) and b.js are added.
                        if (!finPackageManager.isPackageLoaded("pageframe.js")) {
                            finPackageManager.addLoadedPackage("pageframe.js")
                            content += """<script charset="utf-8" src="$jsDir/pageframe.js" type="text/javascript"></script>
"""
                        }
                        result.forEach { pack ->
                            val packageJs = "${pack.name ?: ""}.js"
                            if (!finPackageManager.isPackageLoaded(packageJs)) {
                                finPackageManager.addLoadedPackage(packageJs)
                                content += """<script charset="utf-8" src="$jsDir/${packageJs}" type="text/javascript"></script>
"""
                            }
                        }
                        FinAppTrace.d(TAG, "injectPageFrameAndPackageJs content : $content")
                        // Blank content means every script was already loaded, so no injection
                        // runs.
                        if (content.isNotBlank()) {
                    // Wrapping the tags in a JSON object quotes and escapes them, so they can be
                    // embedded in the script as a literal for injectHtml.
                    val fullScript = JSONObject().put("content", content).toString()
                    val code = "javascript:window.injectHtml(document.head, $fullScript)"
                    serviceWebView.loadJavaScript(code)
                        }
                    }
                }

                override fun onError(code: Int, error: String?) {
                    FinAppTrace.e(TAG, "getPageFile onError $code, $error")
                    activity.runOnUiThread {
                        // path and pack are the values chosen before the async call, fallback
                        // included.
                        notifyPackageFailed(path, pack)
                    }
                }

                override fun onProgress(status: Int, info: String?) {}
            })
        }

    }

    /**
     * Loads service.html from the applet source path and injects the globals at once; the page
     * clients inject them again as the load proceeds.
     */
    fun loadService() {
        activity.also {
            serviceWebView.loadUrl(File(appConfig.getMiniAppSourcePath(it), "service.html").toFileUrl())
            injectJsIntoWindow(serviceWebView)
        }
    }

    /**
     * Writes a fresh service.html for the store name and framework version, then loads it. The
     * file is overwritten on every call, and its script tag points to ../script/service.js
     * relative to that file.
     */
    fun preLoadService() {
        FinAppTrace.d(TAG, "preLoadService")
        val serviceHtmlFile =
            StorageUtil.getServiceHtmlFile(activity, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion)
        val serviceHtmlPath = serviceHtmlFile.absolutePath
        writeServiceHtml(serviceHtmlPath)
        serviceWebView.loadUrl(serviceHtmlFile.toFileUrl())
    }

    /**
     * Builds window._launchOption and stores the params so later page events repeat them. Null
     * params give an empty object. launchParams are split on & and a pair is kept only when '=' is
     * neither first nor last; e.g. "a=1&b=&=c&d=2=3" gives query {"a":"1","d":"2=3"}. referrerInfo
     * is added as given.
     */
    fun injectLaunchParams(params: FinAppInfo.StartParams?) {
        startParams = params
        if (params == null) {
            Log.d(TAG, "injectLaunchParams:javascript:window._launchOption={}")
            loadJs("javascript:window._launchOption={}")
            return
        }

        val ret = JsonObject()
        // A trailing .html is dropped, and Gson stores a null value as JSON null, so a missing
        // page URL gives path null.
        ret.addProperty("path", params.pageURL?.removeSuffix(".html"))
        if (!params.launchParams.isNullOrBlank()) {
            val query = JsonObject()
            val params = params.launchParams.split("&".toRegex()).toTypedArray()
            for (param in params) {
                val index = param.indexOf("=")
                if (index > 0 && index < param.length - 1) {
                    val key = param.substring(0, index)
                    val value = param.substring(index + 1)
                    query.addProperty(key, value)
                }
            }
            ret.add("query", query)
        }

        params.referrerInfo?.also {
            ret.add("referrerInfo", it)
        }


        Log.d(TAG, "injectLaunchParams:javascript:window._launchOption=$ret")
        // The JsonObject's toString gives JSON text, which is valid as a script object literal.
        loadJs("javascript:window._launchOption=$ret")
    }

    private fun onServiceStart(params: String?) {
        finAppletContainer.appletHost.loader.startServiceStart(mEventListener, params)
    }

    /**
     * The flag check makes repeated ready events start the loader only once. For remote-debug
     * applets the debug session is then switched to this WebView's id.
     */
    private fun onServiceReady(params: String?) {
        if (serviceReady) return
        serviceReady = true
        finAppletContainer.appletHost.loader.startServiceReady(mEventListener, params)
        if (appInfo.appType == "remoteDebug") {
            RemoteDebugManager.switchWebView(serviceWebView.viewId.toString())
        }
    }

    /**
     * viewIds arrives as a JSON array string and is converted to ints for the listener.
     */
    private fun notifyWebSubscribe(event: String?, params: String?, viewIds: String?) {
        mEventListener.notifyWebSubscribeHandler(event, params, JsonArrayConverter.toIntArray(viewIds))
    }

    /**
     * Synchronous overload: the script waits for the string returned by the APIs manager. Like the
     * other JavascriptInterface methods, it runs on the WebView's bridge thread, not the UI
     * thread.
     */
    @JavascriptInterface
    override fun invoke(event: String?, params: String?): String {
        XLogger.logBridgeCall(appInfo.appId, "invoke", event, params)
        return mApisManager.invokeSync(Event(event, params))
    }

    /**
     * writeText replaces any existing content with this fixed page, encoded as UTF-8.
     */
    private fun writeServiceHtml(serviceHtmlPath: String) {
        val content =
"""<!DOCTYPE html>
<html>
<head>
  <meta name="content-type" content="text/html; charset=utf-8">
  <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
  <script charset="utf-8" src="../script/service.js" type="text/javascript"></script>
</head>
<body>
</body>
</html>"""
        val file = File(serviceHtmlPath)
        file.writeText(content)
    }


    /**
     * Injects the script links listed in each sub-package's config JSON, read from the storage
     * dir. Links not yet loaded are kept and marked loaded, and a package whose file is missing or
     * unparsable adds nothing. The remaining links become script tags joined by newlines, injected
     * into the head only if any exist.
     */
    fun loadPackageJs(packages: List<Package>) {
        val finPackageManager = AppletManager.packageManager
        val storagePath = finPackageManager.packageStorageDir
        val jsDir = storagePath.toFileUrl()
        var jsList = packages.map { pack ->
            try {
                val fileName = pack.getSubPackageConfigJsonFileName()
                val file = File("$storagePath/$fileName")
                val json = file.readText()
                val jobj = JSONObject(json)
                val links = jobj.optJSONArray("links")?.let { JsonArrayConverter.toStringList(it) }
                    ?.filter { !finPackageManager.isPackageLoaded(it) }
                FinAppTrace.d(TAG, "loadPackageJs links : $links")
                // Marking before injection means a later call for the same packages skips these
                // links.
                finPackageManager.addLoadedPackages(links)
                links ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }
        }.flatten().joinToString("\n") { packageJs ->
            """<script charset="utf-8" src="$jsDir/${packageJs}" type="text/javascript"></script>
"""
        }
        if (jsList.isNotBlank()) {
            val fullScript = JSONObject().put("content", jsList).toString()
            val code = "javascript:window.injectHtml(document.head, $fullScript)"
            serviceWebView.loadJavaScript(code)
        }
    }

    /**
     * Same conversion as notifyWebSubscribe, but the result goes to the page subscribe handler.
     */
    private fun notifyPageSubscribe(event: String?, params: String?, viewIds: String?) {
        mEventListener.notifyPageSubscribeHandler(event, params, JsonArrayConverter.toIntArray(viewIds))
    }

    private fun notifyPackageFailed(path: String, pkg: Package?) {
        mEventListener.onGetPackageFailed(path, pkg)
    }

    /**
     * Sends the event to the service with webViewId 0.
     */
    fun notifySubscribeHandler(event: String?, params: String?) {
        subscribeHandler(event, params, 0)
    }

    /**
     * event is wrapped in single quotes while params and webViewId are pasted raw, so params must
     * be a script literal and event must not contain a quote; e.g. ("tap", {"x":1}, 5) gives
     * ServiceJSBridge.subscribeHandler('tap',{"x":1},5). A null webViewId is written as null.
     */
    fun subscribeHandler(event: String?, params: String?, webViewId: Int?) {
        val message =
            "service subscribeHandler('%s',%s,%s)".format(event, params, webViewId)
        FinAppTrace.d(TAG, message)
        val code =
            "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)".format(event, params, webViewId)
        loadJs(code)
    }

    fun subscribeHandlerWithCallback(
        event: String?,
        params: String?,
        webViewId: Int?,
        callback: ValueCallback<String>?
    ) {
        val message =
            "service subscribeHandler('%s',%s,%s)".format(event, params, webViewId)
        FinAppTrace.d(TAG, message)
        val code =
            "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)".format(event, params, webViewId)
        // This is the same script as subscribeHandler, but it runs through evaluateJavascript so
        // the caller gets the resulting value.
        evaluateJs(code, callback)
    }

    /**
     * Unlike loadJs, this always logs and hands the script's result to callback.
     */
    fun evaluateJs(code: String, callback: ValueCallback<String>?) {
        XLogger.logJavaScript(appInfo.appId, code)
        serviceWebView.evaluateJavascript(code, callback)
    }

    /**
     * Runs through the WebView's loadJavaScript with no result returned; printLog=false skips the
     * log, as callback and webCallback do.
     */
    fun loadJs(js: String, printLog: Boolean = true) {
        if (printLog) {
            XLogger.logJavaScript(appInfo.appId, js)
        }
        serviceWebView.loadJavaScript(js)
    }

    /**
     * Sets the window globals the service script reads: user-data path, websocket flag and page
     * count limit, then launch options, then the debug flag. A new document starts with a fresh
     * window, so this runs on every page event. A null WebView is ignored.
     */
    private fun injectJsIntoWindow(webView: WebView?) {
        webView ?: return
        // Several statements are joined by "; " in one evaluation; each javascript: prefix parses
        // as a statement label, so every assignment still runs.
        var fcUserDataPath =
            "javascript:window.__fcjs_user_data_path ='finfile://usr'; javascript:window.isSupportFinclipWebsocket='true'; javascript:window.__pageCountLimit=${AppletManager.getConfig().pageCountLimit}"
        FinAppTrace.d(TAG, "injectJsIntoWindow,${fcUserDataPath}")
        XLogger.logJavaScript(appInfo.appId, fcUserDataPath)

        webView.evaluateJavascript(fcUserDataPath) { }
        injectLaunchParams(startParams)
        fcUserDataPath =
            "javascript:window.__enableDebug = ${AppletManager.getConfig().enableAppletDebug == true || appletDebugSettings.isEnabled()};"
        XLogger.logJavaScript(appInfo.appId, fcUserDataPath)

        webView.evaluateJavascript(fcUserDataPath) { }
    }

    fun isServiceReady(): Boolean {
        return serviceReady
    }

    /**
     * True once the applet's code is loaded in the service and ready, so the applet is kept here.
     */
    fun hasCache(): Boolean = serviceReady

    /**
     * Lets callers reset or force the flag; setting it false lets the next service-ready event
     * start the loader again.
     */
    fun setServiceReady(flag: Boolean) {
        serviceReady = flag
    }
}
