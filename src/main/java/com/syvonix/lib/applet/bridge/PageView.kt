/*
 * Hosts one mini-program page: a pooled PageWebView inside a pull-to-refresh layout, with native
 * layers (camera, video, canvas, map, WebRTC, covers, keyboard accessory, text editor, an embedded
 * HTML web view, error and toast views) placed on top of it or inside it. Bridge calls from the
 * page's script arrive in onInvoke and onPublish, go to the matching layer's manager by event
 * name, and are then passed on to PageCallback. Content is loaded either as a whole HTML file by
 * loadPage or, when packages are lazy-loaded, by fetching packages once the web view is ready and
 * injecting the page HTML into document.head. The onAppRoute event is sent when the DOM is loaded
 * or a launch page is shown, or is held in mOnAppRouteEvent until flushAppRouteEvent if the
 * service view is not ready. The appLaunched and reLaunched flags let appLaunch and reLaunch
 * routes go out only once.
 */
package com.syvonix.lib.applet.bridge

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.bridge.keyboard.accessory.KeyboardAccessoryView
import com.syvonix.lib.applet.bridge.keyboard.accessory.KeyboardAccessoryLayout
import com.syvonix.lib.applet.bridge.keyboard.accessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.camera.CameraLayout
import com.syvonix.lib.applet.canvas.CanvasLayout
import com.syvonix.lib.applet.bridge.components.cover.CoverLayout
import com.syvonix.lib.applet.bridge.components.cover.CoversManager
import com.syvonix.lib.applet.bridge.input.TextAreaConfirmBar
import com.syvonix.lib.applet.bridge.input.TextAreaConfirmBarManager
import com.syvonix.lib.applet.bridge.input.ConfirmBarController
import com.syvonix.lib.applet.bridge.input.TextEditorManager
import com.syvonix.lib.applet.bridge.input.TextEditorManager2
import com.syvonix.lib.applet.keyboard.IdKeyboardLayout
import com.syvonix.lib.applet.bridge.component.map.MapLayout
import com.syvonix.lib.applet.bridge.component.nativeview.NativeViewManager
import com.syvonix.lib.applet.bridge.component.webrtc.WebRTCLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppletContainer
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.WebViewEvent
import com.syvonix.lib.applet.modules.ext.getHtmlPath
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.optJsonString
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.refresh.FinRefreshLayout
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.PageWebViewClient
import com.syvonix.lib.applet.page.view.webview.WebViewClientHandler
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.db.filestore.AppletManager as StoreManager
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.ui.util.doAsync
import com.syvonix.lib.applet.ui.util.isVisible
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.lib.applet.utils.toFileUrl
import com.syvonix.lib.applet.widget.ToastView

import java.io.File

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Implements WebViewBridge.Listener so that the pooled web view's bridge delivers invoke and
 * publish calls here. The primary constructor only builds an empty FrameLayout; the lateinit
 * fields are filled by the secondary constructor, which then calls initLayout.
 */
class PageView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), WebViewBridge.Listener {

    /**
     * Manages native views placed in a container that initLayout adds inside pageWebView; it
     * serves the four NativeView bridge events and registerNativeCallback.
     */
    private lateinit var mNativeView: NativeViewManager
    private lateinit var cameraLayout: CameraLayout
    /**
     * When it shows an accessory for an input, the text-area confirm bar is hidden instead; see
     * handleKeyboardAccessory.
     */
    lateinit var keyboardAccessoryManager: KeyboardAccessoryManager
    private lateinit var videoPlayerContainer: VideoPlayerContainer
    /**
     * Built as a ConfirmBarController over a toolbar layer that starts GONE in the content layout.
     */
    internal lateinit var textAreaConfirmBarManager: TextAreaConfirmBarManager
    /**
     * Created as a TextEditorManager2 over the native view layer; onShow and onHide drive its
     * onResume and onPause, and it is destroyed when this view detaches.
     */
    internal lateinit var textEditorManager: TextEditorManager
    private lateinit var canvasLayout: CanvasLayout
    private lateinit var mapLayout: MapLayout
    private lateinit var coversManager: CoversManager
    /**
     * Added inside pageWebView so it scrolls with the page; syncScrollRange stretches it to the
     * web view's scroll range.
     */
    private lateinit var scrollCoversLayout: CoverLayout
    /**
     * Added directly to this view, above the refresh layout, so it does not scroll with the page
     * content.
     */
    private lateinit var fixedCoversLayout: CoverLayout
    /**
     * Starts GONE; its visibility is what isHtmlWebVisible reports, and that gates pull-down
     * refresh, the window lock and the HTML URL and user-agent getters.
     */
    lateinit var htmlWebLayout: HtmlWebLayout
    /**
     * Starts GONE; its keyboard height changes are forwarded to the container's
     * keyboardHeightProvider.
     */
    internal lateinit var idKeyboard: IdKeyboardLayout

    /**
     * Set only by the secondary constructor; supplies strings, the applet container, the requested
     * orientation and the Context of most child views.
     */
    private lateinit var activity: FinAppHomeActivity
    lateinit var appConfig: AppConfig
        private set
    private lateinit var appService: ServiceView
    private lateinit var page: AppPage
    private lateinit var webApisManager: WebApisManager
    private lateinit var callback: PageCallback
    private lateinit var htmlWebLayoutCallback: HtmlWebLayout.Callback
    /**
     * May carry a query string; loadPage and notifyAppRoute use only its Uri path, and
     * notifyAppRoute also reads its query.
     */
    lateinit var path: String // page path
    /**
     * Route kind such as appLaunch, reLaunch or redirectTo; loadPage overwrites it, and
     * notifyAppRoute, flushAppRouteEvent, onPageShown and reloadPage branch on it.
     */
    var openType: String? = null

    lateinit var toastView: ToastView
    lateinit var errorView: ErrorView
    lateinit var pageWebView: PageWebView
    /**
     * The only child of this view besides fixedCoversLayout; contentLayout becomes its content at
     * the end of initLayout.
     */
    lateinit var finRefreshLayout: FinRefreshLayout
    private lateinit var pageEventHandler: PageEventHandler
    private lateinit var webRTCLayout: WebRTCLayout
    /**
     * Holds the id given to the first scheduleScrollDone call of a pending window; cleared when
     * onScrollDone fires.
     */
    private var scrollId: String? = null

    /**
     * Lets injectPageHtml inject at most once per PageView; it is set only after a successful
     * injection.
     */
    private var pageHtmlInjected: Boolean = false

    /**
     * Both scrollHandler and scrollRunnable are non-null only while an onScrollDone event is
     * pending; the scroll listener restarts the timer only in that state.
     */
    private var scrollHandler: Handler? = null
    private var scrollRunnable: Runnable? = null
    /**
     * Created once by syncScrollRange and reused, so its internal counter carries over between
     * calls.
     */
    private var scrollSyncTask: Runnable? = null

    /**
     * Route event kept while the service is not ready; flushAppRouteEvent replays it and does not
     * clear it, so the once-only flags decide whether an appLaunch or reLaunch replay is sent.
     */
    var mOnAppRouteEvent: WebViewEvent? = null
    /**
     * Set by fireAppLaunchEvent or setAppLaunched; once true, appLaunch routes are neither
     * dispatched nor queued.
     */
    private var appLaunched = false
    // set on reLaunch/redirectTo so that the next visited-history update clears the history
    private var reLaunching = false
    /**
     * Once true, reLaunch routes are neither dispatched nor queued; only fireReLaunchEvent sets
     * it.
     */
    private var reLaunched = false
    /**
     * While true, custom_event_DOMContentLoaded does not send the route, and a successful
     * getPackages injects the HTML even if the web view is not visible.
     */
    var isPreload = false
    /**
     * Lets checkViewReady call notifyViewReady at most once.
     */
    private var viewReady = false

    /**
     * Mirrors the page's pageContainerState event; closePageContainer also clears it locally.
     */
    private var containerShown = false
    /**
     * Last error from showError, cleared by resetErrorView; isNotFoundPage compares its title with
     * the not-found string.
     */
    var error: Error? = null
        private set

    /**
     * The accessory wins: if the manager shows one for this input, the confirm bar is hidden.
     * Otherwise the bar is shown at toolBarHeight only when toolBarAnim is true, e.g. no accessory
     * and toolBarAnim true gives a visible bar, no accessory and false gives a hidden bar.
     */
    fun handleKeyboardAccessory(inputId: Long, toolBarHeight: Int, toolBarAnim: Boolean) {
        if (keyboardAccessoryManager.show(inputId, toolBarHeight)) {
            textAreaConfirmBarManager.hide()
        } else {
            if (toolBarAnim) {
                textAreaConfirmBarManager.show(toolBarHeight)
            } else {
                textAreaConfirmBarManager.hide()
            }
        }
    }

    fun getAccessoryItem(inputId: Long): KeyboardAccessoryView? {
        return keyboardAccessoryManager.getAccessory(inputId)
    }

    fun setAppLaunched(appLaunched: Boolean) {
        this.appLaunched = appLaunched
    }

    fun setLoadNetUrl(loadNetUrl: Boolean) {

    }

    val currentInputId: Long
        get() {
            return textEditorManager.getInputId()
        }

    /**
     * Null whenever the embedded HTML web view is hidden, even if it still holds a URL.
     */
    val htmlWebViewUrl: String?
        get() = if (isHtmlWebVisible()) {
            htmlWebLayout.url
        } else null

    val htmlWebViewUserAgent: String?
        get() = if (isHtmlWebVisible()) {
            htmlWebLayout.userAgent
        } else null

    val selectedTextRange: Pair<Int, Int>?
        get() = textEditorManager.selectionRange

    internal val textAreaConfirmBar: TextAreaConfirmBar
        get() = textAreaConfirmBarManager.confirmBar

    /**
     * Read from the applet container on every access; idKeyboard and insertKeyboardAccessory both
     * use it.
     */
    val keyboardHeightProvider: KeyboardHeightProvider
        get() = getFinAppletContainer().keyboardHeightProvider


    /**
     * The pooled web view's id: it is written into document.title and sent as webViewId with page
     * events.
     */
    val pageCoreId: Int
        get() = pageWebView.viewId

    /**
     * Comes from AppPage rather than from the web view, so it can differ from pageCoreId.
     */
    val pageId: Int
        get() = page.webViewId

    fun isContainerShownState(): Boolean {
        return containerShown
    }

    /**
     * Does nothing when no container is shown.
     */
    fun closeContainer() {
        closePageContainer()
    }

    /**
     * Never enables refresh while the embedded HTML web view is visible, and only enables it when
     * the config allows refresh for this path.
     */
    fun enablePullDownRefresh() {
        if (isHtmlWebVisible()) {
            return
        }
        if (appConfig.isEnablePullDownRefresh(path)) {
            finRefreshLayout.isEnabled = true
        }
    }

    /**
     * Unconditional, unlike enablePullDownRefresh; the scroll listener can still turn refresh back
     * on when dy is 0 and the config allows it.
     */
    fun disablePullDownRefresh() {
        finRefreshLayout.isEnabled = false
    }

    /**
     * options is a JSON string, e.g. getPackages passes a title object with the loading text.
     */
    fun showToast(dimMask: Boolean, options: String?) {
        toastView.show(dimMask, options)
    }

    fun hideToast() {
        toastView.hide()
    }

    /**
     * Uses the message as both title and message, so isNotFoundPage can later match the title
     * against the not-found string.
     */
    private fun showError(message: String) {
        val pageError = Error(message, message)
        this.error = pageError
        getFinAppletStateManager().showErrorPage(this, pageError)
    }

    /**
     * Once-only: the first call dispatches and sets the flag, later calls are dropped, whether
     * they come from notifyAppRoute or flushAppRouteEvent.
     */
    private fun fireAppLaunchEvent(name: String?, params: String?) {
        if (!appLaunched) {
            appLaunched = true
            dispatchEvent(name, params)
        }
    }

    /**
     * Same once-only rule as fireAppLaunchEvent, tracked by the separate reLaunched flag.
     */
    private fun fireReLaunchEvent(name: String?, params: String?) {
        if (!reLaunched) {
            reLaunched = true
            dispatchEvent(name, params)
        }
    }

    fun clearHoldKeyboard() {
        setHoldKeyboard(null)
    }

    fun setHoldKeyboard(holdKeyboard: Boolean?) {
        this.pageWebView.setHoldKeyboard(holdKeyboard)
    }

    /**
     * Hides both the confirm bar and this input's accessory and puts pageWebView back at its
     * untranslated position.
     */
    fun onInputBlur(inputId: Long) {
        textAreaConfirmBarManager.hide()
        keyboardAccessoryManager.hide(inputId)
        pageWebView.translationY = 0f
    }

    /**
     * Closes the container when it is open, through closeContainerIfShown.
     */
    fun closePageContainerIfShown(): Boolean {
        return closeContainerIfShown()
    }

    /**
     * Loads a tab page before it is shown; showing it sets its open type and sends its route.
     */
    fun preload() {
        // In lazy-load mode only the injection is tried, and it waits until the web view is ready;
        // otherwise the whole file is loaded with the current openType, or appLaunch when none is
        // set.
        if (AppletManager.packageManager.isPackageLazyLoad()) {
            injectPageHtml()
        } else {
            loadPage(openType ?: "appLaunch")
        }
    }

    /**
     * Fetches the packages for the page's HTML path on a background task and handles results on
     * the UI thread. On success it hides the loading toast, hands the packages to the event
     * handler, injects the HTML if the page is visible or preloading, and clears any error; on
     * failure it shows the error page. ErrorView's retry calls this again.
     */
    private fun getPackages() {
        doAsync {
            // Local to one fetch, so the loading toast is posted at most once however many
            // progress updates arrive.
            var progressShown = false
            AppletManager.packageManager.getPackages(path.getHtmlPath(), object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>) {
                    activity.runOnUiThread {
                        toastView.hide()
                        pageEventHandler.onPackagesLoaded(result)
                        // A hidden, non-preloaded page skips injection here;
                        // setVisibility(VISIBLE) runs injectPageHtml later.
                        if (pageWebView.visibility == View.VISIBLE || isPreload) {
                            injectPageHtml()
                        }
                        resetErrorView()
                    }
                }

                override fun onError(code: Int, error: String?) {
                    activity.runOnUiThread {
                        toastView.hide()
                        val notFound = activity.getString(R.string.fin_applet_page_not_found)
                        // A null message becomes an empty string.
                        showError(if (error == notFound) {
                            notFound
                        } else {
                            error.orEmpty()
                        })
                    }
                }

                // Runs on the fetch's thread, so only the toast itself is moved to the UI thread.
                override fun onProgress(status: Int, info: String?) {
                    if (!progressShown) {
                        progressShown = true
                        activity.runOnUiThread {
                            toastView.show(
                                true,
                                "{\"title\":\"${activity.getString(R.string.fin_applet_loading)}\"}"
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Delegates to the primary constructor with just the activity, stores every dependency, then
     * calls initLayout, which reads appConfig, path, page, activity and htmlWebLayoutCallback, so
     * the assignments must come first.
     */
    constructor(
            activity: FinAppHomeActivity,
            appConfig: AppConfig,
            appService: ServiceView,
            webApisManager: WebApisManager,
            page: AppPage,
            path: String,
            openType: String,
            onEventListener: OnEventListener,
            callback: PageCallback,
            htmlWebLayoutCallback: HtmlWebLayout.Callback) : this(activity) {
        this.activity = activity
        this.appConfig = appConfig
        this.appService = appService
        this.webApisManager = webApisManager
        this.page = page
        this.path = path
        this.openType = openType

        // The handler gets this view, so dispatched events can carry this page's web view id.
        this.pageEventHandler = PageEventHandler(appConfig, this, onEventListener)
        this.callback = callback

        this.htmlWebLayoutCallback = htmlWebLayoutCallback
        initLayout()
    }

    /**
     * Builds the view tree: this holds finRefreshLayout, which wraps contentLayout. contentLayout
     * stacks pageWebView, the native view layer, the id keyboard, the toolbar, the accessory
     * layer, the HTML web layout, the error view and the toast in that order, later ones drawn
     * above. The camera, video, canvas, WebRTC, map and scroll-cover layers go inside pageWebView.
     */
    fun initLayout() {
        finRefreshLayout = FinRefreshLayout(context)
        this.addView(finRefreshLayout, -1, -1)
        // Captured once: the scroll listener re-enables refresh from this value, so at dy 0
        // refresh goes back to the config setting whatever enable or disable calls came before.
        val refreshEnabled = appConfig.isEnablePullDownRefresh(path)
        finRefreshLayout.isEnabled = refreshEnabled
        finRefreshLayout.setOnRefreshListener(object : FinRefreshLayout.OnRefreshListener {
            // Sends onPullDownRefresh with this web view's id; refreshType is manual for a footer
            // refresh and an empty string otherwise.
            override fun onRefresh(isFooter: Boolean) {
                FinAppTrace.d("PageCore", "start onPullDownRefresh")
                val param = JSONObject()
                        .put("webViewId", pageWebView.viewId)
                        .put("refreshType", if (isFooter) "manual" else "")
                dispatchEvent("onPullDownRefresh", param.toString())
            }
        })

        val contentLayout = FrameLayout(activity)

        // The web view comes from a shared pool, so it may already report ready; checkViewReady
        // below covers that case.
        pageWebView = AppletManager.webViewPool.obtainPageWebView()
        // The title holds the numeric view id; onReceivedTitle rewrites it whenever the page
        // reports another title, e.g. view id 7 keeps the title at 7.
        pageWebView.evaluateJavascript("document.title = " + pageWebView.viewId, null)
        // Routes this web view's bridge calls to onInvoke and onPublish.
        pageWebView.pageWebViewBridge.setListener(this)
        // Tags the web view with the page path; onDetachedFromWindow clears the tag.
        pageWebView.tag = path
        pageWebView.setWebViewClient(PageWebViewClient(appConfig, object : WebViewClientHandler.Callback {

            // After a reLaunch or redirectTo load, the first history update clears the history and
            // resets the flag, so later updates keep history.
            override fun doUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean) {
                FinAppTrace.d("PageCore", "doUpdateVisitedHistory url : $url")
                if (reLaunching) {
                    pageWebView.clearHistory()
                    reLaunching = false
                }
            }

            // Each finished load starts a new scroll-range sync for the covers and WebRTC layers.
            override fun onPageFinished(webView: WebView, url: String) {
                syncScrollRange()
            }

            override fun onReceivedError(view: WebView?, url: String?, isForMainFrame: Boolean, description: String?) {
                FinAppTrace.d("PageCore", "pageWebView webViewClient onReceivedError : $url, $isForMainFrame, $description")
            }

            override fun onPageStarted(webView: WebView, url: String) {

            }
        }))

        pageWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage != null) {
                    val lineNum: Int = consoleMessage.lineNumber()
                    val message: String = consoleMessage.message()
                    val msgLevel: ConsoleMessage.MessageLevel = consoleMessage.messageLevel()
                    val sourceId: String = consoleMessage.sourceId()

                    // A script error before DOMContentLoaded reloads the page with the current
                    // openType; errors after the DOM has loaded are only traced.
                    if (msgLevel === ConsoleMessage.MessageLevel.ERROR) {
                        FinAppTrace.d("PageCore", "onConsoleMessage $lineNum, $message, $msgLevel, $sourceId, ${pageWebView.isDomContentLoaded()}, ${pageWebView.isViewReady()}")
                        if (!pageWebView.isDomContentLoaded()) {
                            reloadPage()
                        }
                    }
                    return super.onConsoleMessage(consoleMessage)
                } else {
                    FinAppTrace.d("PageCore", "onConsoleMessage $consoleMessage")
                    return super.onConsoleMessage(consoleMessage)
                }
            }

            override fun onProgressChanged(view: WebView?, i: Int) {
                super.onProgressChanged(view, i)
            }

            // Compares the reported title with the view id as a string and writes the id back when
            // they differ, keeping document.title equal to the id.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                val viewIdStr = pageWebView.viewId.toString()
                if (title != viewIdStr) {
                    view?.evaluateJavascript("document.title = $viewIdStr", null)
                }
            }
        })

        pageWebView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(dx: Int, dy: Int, oldDx: Int, oldDy: Int) {
                // Refresh is allowed only while dy is 0 and the config enabled it when the layout
                // was built.
                finRefreshLayout.isEnabled = (dy == 0 && refreshEnabled)
                // While an onScrollDone is pending, each scroll restarts its one-second timer, so
                // it fires one second after the last scroll.
                if (scrollHandler != null && scrollRunnable != null) {
                    scheduleScrollDone(null)
                }
            }
        })
        pageWebView.setSwipeListener(page)
        // Hides the soft keyboard once per touch gesture on the web view when an EditText has
        // focus.
        pageWebView.setOnPassivityTouchListener(object : PageWebView.OnPassivityTouchListener {
            // Set by a DOWN reaching onTouchEvent and cleared by the next DOWN in dispatch or
            // after the keyboard is hidden, so only the first MOVE, UP or CANCEL of a gesture
            // acts.
            private var touched = false
            override fun onDispatchTouchEvent(ev: MotionEvent?) {
                when (ev?.action) {
                    MotionEvent.ACTION_DOWN -> touched = false
                }
            }

            override fun onTouchEvent(ev: MotionEvent?) {
                if (ev == null) return
                when (ev.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL -> {
                        if (touched) {
                            val currentFocus = activity.currentFocus
                            if (currentFocus != null && currentFocus is EditText) {
                                ActivityUtils.hideSoftInput(currentFocus.context)
                            }
                            touched = false
                        }
                    }
                    MotionEvent.ACTION_DOWN -> touched = true
                }
            }

            override fun onInterceptTouchEvent(ev: MotionEvent?) {
            }
        })
        // Force-dark settings exist from Android Q; dark rendering is forced only when the system
        // theme is dark and the app config enables dark mode, and is turned off in every other
        // case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val currentNightMode = ThemeUtils.getThemeMode(activity)
            val currentDarkMode = currentNightMode == "dark"
            val forceDarkJs = appConfig.darkMode
            if (currentDarkMode && forceDarkJs) {
                pageWebView.setForceDarkAllowed(true)
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                pageWebView.setForceDarkAllowed(false)
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }


        contentLayout.addView(pageWebView, -1, -1)

        // A pooled web view may already be ready; if not, custom_event_viewReady calls
        // checkViewReady again later.
        checkViewReady()

        val nativeViewLayout = FrameLayout(activity)
        contentLayout.addView(nativeViewLayout, -1, -1)
        // Keyboard height changes from this layout are forwarded to the container's
        // keyboardHeightProvider with the visible flag.
        idKeyboard = IdKeyboardLayout(activity).also { layout ->
            layout.visibility = View.GONE
            layout.keyboardHeightObserver = object : KeyboardHeightListener {
                override fun onKeyboardStateChanged(height: Int, orientation: Int, visible: Boolean) {
                    keyboardHeightProvider.notifyHeightChanged(height, visible)
                }
            }
            contentLayout.addView(layout, -1, -1)
        }
        textEditorManager = TextEditorManager2(activity, this@PageView, nativeViewLayout)

        // Lives inside pageWebView, so native views placed here scroll with the page.
        val nativeViewContainer = FrameLayout(activity).also {
            pageWebView.addView(it)
            mNativeView = NativeViewManager(activity, this, it)
        }
        this.cameraLayout = CameraLayout(activity).also { layout ->
            layout.id = R.id.fin_applet_camera_layout
            layout.init(this, appConfig)
            pageWebView.addView(layout)
        }

        // video player
        videoPlayerContainer = VideoPlayerContainer(context).also { layout ->
            layout.setup(this, appConfig)
            pageWebView.addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        // canvas
        this.canvasLayout = CanvasLayout(activity).also { canvasManager ->
            canvasManager.bindPageCore(this)
            pageWebView.addView(canvasManager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        // webRTC
        this.webRTCLayout = WebRTCLayout(activity, this)
        pageWebView.addView(webRTCLayout)

        // mapLayout
        this.mapLayout = MapLayout(activity, this).also { layout ->
            layout.visibility = View.GONE
            pageWebView.addView(layout, LayoutParams.MATCH_PARENT, Int.MAX_VALUE)
        }

        // textarea util bar
        val toolBar = FrameLayout(activity).also { layout ->
            layout.visibility = View.GONE
            contentLayout.addView(layout, -1, -1)
        }
        textAreaConfirmBarManager = ConfirmBarController(this, toolBar)

        // textarea input accessory
        val accessoryLayout = KeyboardAccessoryLayout(activity).also { accessory ->
            accessory.visibility = View.GONE
            contentLayout.addView(accessory, -1, -1)
        }
        keyboardAccessoryManager = KeyboardAccessoryManager(this, accessoryLayout)

        // Scroll covers are stretched by syncScrollRange; fixed covers sit over the whole view.
        scrollCoversLayout = CoverLayout(activity).also { scrollCoversLayout ->
            scrollCoversLayout.visibility = View.GONE
            pageWebView.addView(scrollCoversLayout)
        }
        fixedCoversLayout = CoverLayout(activity).also { fixedCoversLayout ->
            fixedCoversLayout.visibility = View.GONE
            this.addView(fixedCoversLayout, -1, -1)
        }
        // The overlay layers handed to CoversManager as exceptViews.
        val exceptViews = ArrayList<View>().apply {
            add(cameraLayout)
            add(nativeViewContainer)
            add(videoPlayerContainer)
            add(accessoryLayout)
            add(mapLayout)
        }
        coversManager = CoversManager(this, scrollCoversLayout, fixedCoversLayout, exceptViews)

        // Gets pageWebView as well as the callback; visible only after an insertHTMLWebView or
        // updateHTMLWebView call reaches it.
        htmlWebLayout = HtmlWebLayout(
            context,
            appConfig,
            webApisManager,
            pageWebView,
            htmlWebLayoutCallback
        ).also { layout ->
            layout.visibility = View.GONE
            contentLayout.addView(layout, -1, -1)
        }

        errorView = ErrorView(activity).also { view ->
            view.visibility = View.GONE
            // Retry fetches the packages again, which lazy-load mode needs to render the page.
            view.setCallback(object : ErrorView.Callback {
                override fun onRetry() {
                    getPackages()
                }
            })
            contentLayout.addView(view, -1, -1)
        }

        toastView = ToastView(context)
        contentLayout.addView(toastView, -1, -1)

        finRefreshLayout.setHeader(DefaultRefreshHeader(context))
        finRefreshLayout.setContent(contentLayout)

        AppletManager.packageManager.preDownloadSubpackages(path)
    }

    /**
     * Notifies at most once, and only after pageWebView reports it is ready.
     */
    private fun checkViewReady() {
        if (viewReady) {
            return
        }
        if (pageWebView.isViewReady()) {
            viewReady = true
            notifyViewReady()
        }
    }

    /**
     * Does nothing without an openType; in lazy-load mode loadPage only records the type.
     */
    fun reloadPage() {
        openType?.let { loadPage(it) }
    }

    /**
     * Every page event from here carries this page's web view id.
     */
    private fun dispatchEvent(event: String?, param: String?) {
        pageEventHandler.dispatchEvent(event, param, pageWebView.viewId)
    }

    /**
     * Debounces onScrollDone: each call cancels the pending run and posts a new one 1000 ms later,
     * and the first non-null id is kept. E.g. a call with id a at 0 ms and scrolling at 400 ms
     * fire once at 1400 ms with scrollId a. When it fires, all three fields are cleared, so
     * scrolling stops rescheduling until the next call.
     */
    fun scheduleScrollDone(id: String?) {
        if (scrollHandler == null) {
            scrollHandler = Handler(Looper.getMainLooper())
        }
        scrollRunnable?.let {
            scrollHandler?.removeCallbacks(it)
        }
        if (scrollId == null && id != null) {
            scrollId = id
        }
        val runnable = Runnable {
            val param = apiOk("scrollTop")
            param.put("scrollId", scrollId)
            pageEventHandler.dispatchEvent("onScrollDone", param.toString(), pageWebView.viewId)
            scrollHandler = null
            scrollRunnable = null
            scrollId = null
        }
        scrollHandler?.postDelayed(runnable, 1000)
        scrollRunnable = runnable
    }

    /**
     * Builds the route JSON (webviewId, openType, path, query, and optionally referrerInfo and
     * notFound) and either sends it now or holds it until the service is ready. E.g. path
     * pages/a?id=5&tab= gives path pages/a and query {"id":"5"}, since a pair needs both a key and
     * a value.
     */
    private fun notifyAppRoute() {
        val viewId = pageWebView.viewId
        var param: String
        try {
            val info = JSONObject()
            info.put("webviewId", viewId)
            info.put("openType", openType)
            // With an empty path neither path, query nor referrerInfo is added.
            if (!TextUtils.isEmpty(path)) {
                val uri = Uri.parse(path)
                info.put("path", uri.path)
                val query = JSONObject()
                val restoreData = AppletManager.AppConfigManager.getStartParams()
                val launchParams = restoreData?.launchParams
                val referrerInfo = restoreData?.referrerInfo
                // Launch parameters from the start params, when present, replace the page's own
                // query.
                if (launchParams.isNullOrEmpty()) {
                    val queryStr = uri.encodedQuery
                    if (queryStr != null && queryStr.isNotEmpty()) {
                        // Pairs keep their encoded form; for a=1&b=&=2&c only a=1 passes the index
                        // check.
                        queryStr.split("&").forEach {
                            val index = it.indexOf("=")
                            if (index > 0 && index < it.length - 1) {
                                val key = it.substring(0, index)
                                val value = it.substring(index + 1)
                                query.put(key, value)
                            }
                        }
                    }
                } else {
                    launchParams.split("&").forEach {
                        val index = it.indexOf("=")
                        if (index > 0 && index < it.length - 1) {
                            val key = it.substring(0, index)
                            val value = it.substring(index + 1)
                            query.put(key, value)
                        }
                    }
                    // Consumed here, so only the first route after launch carries the launch
                    // parameters.
                    restoreData!!.launchParams = null
                }

                info.put("query", query)
                // Turned into a JSON value via JSONTokener, then cleared so later routes omit it.
                if (referrerInfo != null) {
                    info.put("referrerInfo", JSONTokener(referrerInfo.toString()).nextValue())
                    restoreData!!.referrerInfo = null
                }
            }
            // Set when showError last reported the not-found string, e.g. after loadPage found no
            // file.
            if (isNotFoundPage()) {
                info.put("notFound", true)
            }
            param = info.toString()
        } catch (e: JSONException) {
            FinAppTrace.e("PageCore", "onDomContentLoaded assembly params exception!")
            param = "{}"
        }

        // appLaunch and reLaunch go through the once-only helpers; every other open type
        // dispatches each time.
        if (appService.isServiceReady()) {
            when (openType) {
                "appLaunch" -> fireAppLaunchEvent("onAppRoute", param)
                "reLaunch" -> fireReLaunchEvent("onAppRoute", param)
                else -> dispatchEvent("onAppRoute", param)
            }
        } else {
            // the service is not ready yet: keep the route event until flushAppRouteEvent()
            if (openType == "appLaunch") {
                // Once the launch route has gone out no new one is held; until then the latest
                // route replaces any held event.
                if (!appLaunched) {
                    mOnAppRouteEvent = WebViewEvent("onAppRoute", param, viewId)
                }
            } else if (openType == "reLaunch") {
                if (!reLaunched) {
                    mOnAppRouteEvent = WebViewEvent("onAppRoute", param, viewId)
                }
            } else {
                mOnAppRouteEvent = WebViewEvent("onAppRoute", param, viewId)
            }
        }
    }

    private fun isNotFoundPage(): Boolean {
        return this.error?.title == activity.getString(R.string.fin_applet_page_not_found)
    }

    /**
     * Returns unless pageWebView itself reports DOM content loaded, so early calls send no route.
     */
    fun onDomContentLoaded() {
        val isDomContentLoaded = pageWebView.isDomContentLoaded()
        FinAppTrace.d("PageCore", "onDomContentLoaded path: $path, isDomContentLoaded : $isDomContentLoaded")
        if (!isDomContentLoaded) {
            return
        }
        notifyAppRoute()
    }

    /**
     * Removes pending runs but keeps the runnable, so its counter is never reset.
     */
    private fun cancelScrollSync() {
        scrollSyncTask?.let { removeCallbacks(it) }
    }

    /**
     * When the scroll range exceeds the view height, stretches the scroll covers and WebRTC layers
     * to the range, e.g. range 3000 and height 1800 set both to 3000; with range 1500 and height
     * 1800 nothing changes on that run.
     */
    private fun syncScrollRange() {
        val sync = {
            val scrollHeight = pageWebView.computeVerticalScrollRange()
            val currentHeight = pageWebView.height
            FinAppTrace.d(
                    "PageCore",
                    "syncWebViewScrollRangeToCoverViews : $scrollHeight, ${pageWebView.contentHeight}, $currentHeight"
            )
            if (scrollHeight > currentHeight) {
                scrollCoversLayout.let { layout ->
                    layout.minimumHeight = scrollHeight
                    layout.layoutParams.height = scrollHeight
                }
                webRTCLayout.let { layout ->
                    layout.minimumHeight = scrollHeight
                    layout.layoutParams.height = scrollHeight
                }
                cancelScrollSync()
            }
        }
        // Removing any pending run first keeps at most one sync chain queued.
        cancelScrollSync()
        // retries the sync up to 6 times, every 500 ms
        if (scrollSyncTask == null) {
            // count counts runs of this one runnable across all syncScrollRange calls; reposting
            // happens only while it is below 6.
            scrollSyncTask = object : Runnable {
                var count = 0
                override fun run() {
                    count++
                    sync.invoke()
                    if (count < 6) {
                        postDelayed(scrollSyncTask!!, 500)
                    }
                }
            }
        }
        post(scrollSyncTask!!)
    }

    /**
     * The event goes in single quotes and params is inserted raw, so params must already be a
     * JavaScript expression; null becomes null, e.g. subscribeHandler('closePageContainer',null).
     */
    fun notifySubscribeHandler(event: String?, params: String?) {
        pageWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params))
    }

    /**
     * Only lazy-load mode fetches packages here; otherwise loadPage already supplied the content.
     */
    private fun notifyViewReady() {
        if (!AppletManager.packageManager.isPackageLazyLoad()) {
            return
        }
        FinAppTrace.d("PageCore", "onViewReady $path")
        getPackages()
    }

    /**
     * Clears the stored error too, so isNotFoundPage stops reporting not found.
     */
    private fun resetErrorView() {
        error = null
        errorView.setTitle("")
        errorView.visibility = View.GONE
    }

    /**
     * If a container is open, it is closed and true is returned, so the caller can treat the call
     * as handled.
     */
    fun closeContainerIfShown(): Boolean {
        // Checks the flag first so callers can tell whether anything was closed.
        if (containerShown) {
            closePageContainer()
            return true
        }
        return false
    }

    fun hideTextEditor() {
        textEditorManager.onKeyboardConfirm()
    }

    fun updateTextEditor(string: String) {
        textEditorManager.updateInputParams(string)
    }

    /**
     * Tells the page to close its container and clears the flag at once, without waiting for a
     * pageContainerState reply.
     */
    private fun closePageContainer() {
        if (!containerShown) {
            return
        }
        notifySubscribeHandler("closePageContainer", null)
        containerShown = false
    }

    /**
     * Records openType first, so in lazy-load mode only the type changes. Otherwise reads the
     * whole file on the calling thread and loads it as HTML with the source directory as base URL;
     * a missing file shows the not-found error instead.
     */
    fun loadPage(openType: String) {
        this.openType = openType
        if (AppletManager.packageManager.isPackageLazyLoad()) {
            return
        }
        // Drops the query, e.g. pages/a.html?x=1 becomes pages/a.html; the raw path is used if
        // parsing yields no path.
        val path = Uri.parse(this.path).path ?: this.path
        val baseUrl = appConfig.getMiniAppSourcePath(context)
        // The trailing separator makes the base a directory URL, so relative resource paths in the
        // HTML resolve inside the source directory.
        val rootPath = File(baseUrl).toFileUrl() + File.separator
        val file = File(baseUrl, path)
        if (file.exists()) {
            val data = file.readText()
            FinAppTrace.d("PageCore", "loadContent $pageWebView, BaseURL: $rootPath, ${data.length}")
            // Set before loading so doUpdateVisitedHistory clears the history this load creates.
            if ("reLaunch" == openType || "redirectTo" == openType) {
                reLaunching = true

            }
            pageWebView.loadDataWithBaseURL(rootPath, data, "text/html", "UTF-8", null)

            if ("reLaunch" == openType || "redirectTo" == openType) {
                htmlWebLayout.needClearWebViewHistory = true
            }
        } else {
            val error = activity.getString(R.string.fin_applet_page_not_found)
            showError(error)
        }

    }

    /**
     * Source directory from the store name, framework version and appId; injectPageHtml reads from
     * here, while loadPage uses appConfig's source path.
     */
    private fun getSourceDir(): File {
        val info = AppletManager.finAppInfo
        return StorageUtil.getMiniAppSourceDir(
            activity,
            info.finStoreConfig.storeName,
            info.frameworkVersion,
            info.appId
        )
    }

    private fun getStoreManager(): StoreManager {
        return StoreManager.getOrCreate(activity.application)
    }

    private fun getFinAppletContainer(): AppletContainer {
        return activity.finAppletContainer
    }

    /**
     * The applet host's loader, which showError uses to display the error page.
     */
    private fun getFinAppletStateManager() = getFinAppletContainer().appletHost.loader

    /**
     * Injects the page HTML into document.head through window.injectHtml. Three guards must pass:
     * lazy-load mode, not yet injected, and a ready web view. Called from preload, a successful
     * getPackages and setVisibility(VISIBLE).
     */
    fun injectPageHtml() {
        if (!AppletManager.packageManager.isPackageLazyLoad()) {
            FinAppTrace.d("PageCore", "injectPageHtml $path ${AppletManager.packageManager.isPackageLazyLoad()}")
            return
        }
        if (pageHtmlInjected) {
            FinAppTrace.d("PageCore", "injectPageHtml $path isPageHtmlInjected=$pageHtmlInjected")
            return
        }
        if (!pageWebView.isViewReady()) {
            FinAppTrace.d("PageCore", "injectPageHtml $path isViewReady=${pageWebView.isViewReady()}")
            return
        }
        val htmlDir = getSourceDir()
        val path = path.getHtmlPath()
        val file = File(htmlDir, path)
        // A missing file returns without setting pageHtmlInjected, so a later call tries again.
        if (!file.exists()) {
            return
        }
        val text = file.readText()
        // JSONObject escapes quotes and newlines, so the file text becomes a valid object literal
        // inside the script.
        val param = JSONObject().put("content", text)
        val jsStr = "javascript:window.injectHtml(document.head, $param)"
        FinAppTrace.d("PageCore", "injectPageHtml $path $jsStr")
        pageWebView.loadJavaScript(jsStr)
        pageHtmlInjected = true
    }

    fun isHtmlWebVisible(): Boolean {
        return htmlWebLayout.visibility == View.VISIBLE
    }

    /**
     * Shows the WebRTC layer, points remote debugging at this web view in remoteDebug apps,
     * applies the window lock and resumes the text editor.
     */
    fun onShow() {
        webRTCLayout.visibility = VISIBLE
        if (AppletManager.finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.switchWebView(pageWebView.viewId.toString())
        }
        applyWindowLock()
        textEditorManager.onResume()
    }

    /**
     * Mirrors onShow: hides WebRTC, releases the window lock and pauses the text editor.
     */
    fun onHide() {
        webRTCLayout.visibility = GONE
        releaseWindowLock()
        textEditorManager.onPause()
    }

    /**
     * Only launch pages send their route here, still under the once-only guards; the container is
     * then told the launch page was shown.
     */
    fun onPageShown() {
        if (openType == "appLaunch" || openType == "reLaunch") {
            notifyAppRoute()
            getFinAppletContainer().onLaunchPageShown(path)
        }
    }

    fun pauseVideoPlayer() {
        videoPlayerContainer.pause()
    }

    fun resumeVideoPlayer() {
        videoPlayerContainer.resume()
    }

    /**
     * Becoming visible retries injection, which covers packages that arrived while the page was
     * hidden.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            injectPageHtml()
        }
    }

    /**
     * Destroys both web views and their resources; the HTML page gets a pageonunload event before
     * its web view is destroyed.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        //destroy webView
        pageWebView.tag = null
        pageWebView.destroy()

        //destroy html-webView
        htmlWebLayout.webView.apply {
            notifyHtmlWebSubscribe("pageonunload", "{}")
            tag = null
            destroy()
        }

        //destroy toast-view
        toastView.release()

        // Stops any queued scroll-range sync.
        cancelScrollSync()
        keyboardAccessoryManager.onDestroy()
        textEditorManager.onDestroy()
    }

    /**
     * Replays the held route with the same once-only rules as notifyAppRoute; the held event stays
     * set afterwards.
     */
    fun flushAppRouteEvent() {
        val event = mOnAppRouteEvent ?: return
        when (openType) {
            "appLaunch" -> fireAppLaunchEvent(event.name, event.params)
            "reLaunch" -> fireReLaunchEvent(event.name, event.params)
            else -> dispatchEvent(event.name, event.params)
        }
    }

    /**
     * Same script format as notifySubscribeHandler, aimed at the embedded HTML web view.
     */
    fun notifyHtmlWebSubscribe(event: String, params: String) {
        val webView = htmlWebLayout.webView
        webView.loadJavaScript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params))
    }

    /**
     * Registers KeyboardUtils only while the HTML web view is visible; releaseWindowLock has the
     * same condition.
     */
    fun applyWindowLock() {
        if (isHtmlWebVisible()) {
            KeyboardUtils.register(activity)
        }
    }

    fun releaseWindowLock() {
        if (isHtmlWebVisible()) {
            KeyboardUtils.unregister(activity)
        }
    }

    /**
     * Stores the page's initial rendering data under a hashed key of appId plus render-cache: plus
     * path. Null params, or a missing path or data, throw JSONException and report fail.
     */
    private fun handleSaveInitialRenderingCache(params: String?, callback: String?) {
        FinAppTrace.d("PageCore", "saveInitialRenderingCache params : $params")
        try {
            val paramsJson = JSONObject(params ?: "")
            val path = paramsJson.getString("path")
            val data = paramsJson.getString("data")
            val manager = getStoreManager()
            val savedData = manager.renderingCacheStore
            // E.g. appId abc and path pages/a give abcrender-cache:pages/a before hashing;
            // getInitialRenderingCache builds the same key.
            val id = "${appConfig.appId}render-cache:$path"
            savedData.save(RenderingCache(HashUtils.hash(id), data))
            invokeCallbackHandler(callback, JSONObject().put("errMsg", "saveInitialRenderingCache:ok").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallbackHandler(callback, JSONObject().put("errMsg", "saveInitialRenderingCache:fail").toString())
            } catch (e1: JSONException) {
                e1.printStackTrace()
                invokeCallbackHandler(callback, "{\"errMsg\":\"saveInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Looks up the cache by the same hashed key and pushes the data to the page as
     * onInitialRenderingCacheReady, raw, or null when nothing is cached; the callback reports ok
     * in both cases.
     */
    private fun handleGetInitialRenderingCache(params: String?, callback: String?) {
        FinAppTrace.d("PageCore", "getInitialRenderingCache params : $params")
        try {
            val paramsJson = JSONObject(params ?: "")
            val path = paramsJson.getString("path")
            val manager = getStoreManager()
            val savedData = manager.renderingCacheStore
            val id = "${appConfig.appId}render-cache:$path"
            val cachedData = savedData.get(HashUtils.hash(id))
            notifySubscribeHandler("onInitialRenderingCacheReady", cachedData?.data)
            invokeCallbackHandler(callback, JSONObject().put("errMsg", "getInitialRenderingCache:ok").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallbackHandler(callback, JSONObject().put("errMsg", "getInitialRenderingCache:fail").toString())
            } catch (e1: JSONException) {
                e1.printStackTrace()
                invokeCallbackHandler(callback, "{\"errMsg\":\"getInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Routes each invoke by event name to the matching manager; names not listed, and null events,
     * are left to the callback. Every call that returns normally is then passed to PageCallback,
     * including handled ones.
     */
    override fun onInvoke(webView: PageWebView, event: String?, params: String?, callback: String?) {
        val viewId = webView.viewId
        FinAppTrace.d("PageCore", String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s", viewId, event, params, callback))
        // pageContainerState sets containerShown from the show flag, false when missing;
        // buttonOpenTypeEvent is handled only by the callback.
        if (event != null) {
            when (event) {
                "saveInitialRenderingCache" -> handleSaveInitialRenderingCache(params, callback)
                "getInitialRenderingCache" -> handleGetInitialRenderingCache(params, callback)
                "hideNativeView" -> mNativeView.hide(params, callback)
                "showNativeView" -> mNativeView.show(params, callback)
                "updateNativeView" -> mNativeView.update(params, callback)
                "invokeNativeViewTask" -> mNativeView.invokeTask(params, callback)
                "insertKeyboardAccessory" -> keyboardAccessoryManager.insert(keyboardHeightProvider.getHeight(), params, callback)
                "updateKeyboardAccessory" -> keyboardAccessoryManager.update(params, callback)
                "removeKeyboardAccessory" -> keyboardAccessoryManager.remove(params, callback)
                "buttonOpenTypeEvent" -> Unit
                "insertCamera" -> cameraLayout.requestCameraScope(params, callback)
                "updateCamera" -> cameraLayout.updateCamera(params, callback)
                "insertCanvas" -> canvasLayout.insertCanvas(params, callback)
                "updateCanvas" -> canvasLayout.updateCanvas(params, callback)
                "removeCanvas" -> canvasLayout.removeCanvas(params, callback)
                "insertVideoPlayer" -> videoPlayerContainer.insert(params, callback)
                "removeVideoPlayer" -> videoPlayerContainer.remove(params, callback)
                "updateVideoPlayer" -> videoPlayerContainer.update(params, callback)
                "operateVideoPlayer" -> videoPlayerContainer.operate(params, callback)
                "pageContainerState" -> containerShown = Event(event, params, callback).param.optBoolean("show")
                "showKeyboard" -> textEditorManager.showInput(params, callback)
                "updateInput" -> textEditorManager.updateInput(params, callback)
                "textarea_showKeyboard" -> textEditorManager.showTextArea(params, callback)
                "textarea_updateInput" -> textEditorManager.updateTextArea(params, callback)
                "hideKeyboard" -> textEditorManager.closeKeyboard()
                "setPageOrientation" -> handleSetPageOrientation(params, callback)
                "insertHTMLWebView" -> {
                    // Header arrives as a JSON string and becomes a map with optString values,
                    // e.g. {"X-A":"1"} gives X-A to 1; an empty header gives null.
                    val data = Event(event, params, callback)
                    val param = data.param
                    val src = param.optString("src")
                    val headerStr = param.optString("header", "")
                    val header = if (headerStr.isNotNullOrEmpty()) {
                        val headerMap = HashMap<String, String>()
                        val headerJson = JSONObject(headerStr)
                        val headerIt = headerJson.keys()
                        while (headerIt.hasNext()) {
                            val key = headerIt.next()
                            val value = headerJson.optString(key)
                            headerMap[key] = value
                        }
                        headerMap
                    } else {
                        null
                    }
                    // Registers KeyboardUtils before loading, whatever the current visibility.
                    KeyboardUtils.register(activity)
                    try {
                        htmlWebLayout.loadUrl(src, header)
                        disablePullDownRefresh()
                        dispatchEvent("insertHTMLWebView", params)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        val resp = JSONObject()
                        resp.put("errMsg", "insertHTMLWebView: faile ${e.message}")
                        invokeCallbackHandler(callback, resp.toString())
                    }
                }
                "removeHTMLWebView" -> {
                    // Loads a blank page before hiding, so the removed page stops showing content.
                    htmlWebLayout.loadUrl("about:blank")
                    htmlWebLayout.visibility = View.GONE
                }
                "updateHTMLWebView" -> {
                    // Same parsing and loading as insertHTMLWebView, but refresh is left alone and
                    // nothing is dispatched to the service.
                    val data = Event(event, params, callback)
                    val param = data.param
                    val src = param.optString("src")
                    val headerStr = param.optString("header", "")
                    val header = if (headerStr.isNotNullOrEmpty()) {
                        val headerMap = HashMap<String, String>()
                        val headerJson = JSONObject(headerStr)
                        val headerIt = headerJson.keys()
                        while (headerIt.hasNext()) {
                            val key = headerIt.next()
                            val value = headerJson.optString(key)
                            headerMap[key] = value
                        }
                        headerMap
                    } else {
                        null
                    }
                    KeyboardUtils.register(activity)
                    try {
                        htmlWebLayout.loadUrl(src, header)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        val resp = JSONObject()
                        resp.put("errMsg", "insertHTMLWebView: faile ${e.message}")
                        invokeCallbackHandler(callback, resp.toString())
                    }
                }
                "insertImageView" -> coversManager.insertImageCover(params, callback)
                "removeImageView" -> coversManager.removeImageCover(params, callback)
                "updateImageView" -> coversManager.updateImageCover(params, callback)
                "insertTextView" -> coversManager.insertTextCover(params, callback)
                "removeTextView" -> coversManager.removeTextCover(params, callback)
                "updateTextView" -> coversManager.updateTextCover(params, callback)
                "insertScrollView" -> coversManager.insertScrollCover(params, callback)
                "removeScrollView" -> coversManager.removeScrollCover(params, callback)
                "updateScrollView" -> coversManager.updateScrollCover(params, callback)
                "animateCoverView" -> coversManager.animateCover(params, callback)
                "insertNativeMap", "updateNativeMap", "updateNativeMapMarkers", "removeNativeMap" -> mapLayout.handleEvent(event, params, callback)
                "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio", "insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo" -> webRTCLayout.handleEvent(event, params, callback)
            }
        }
        this.callback.onInvoke(this, event, params, callback)
    }

    /**
     * Handles events published by the page: a few custom ones are handled here or renamed, any
     * other name is dispatched under the same name, and every call then goes to PageCallback.
     */
    override fun onPublish(webView: PageWebView, event: String?, params: String?, viewIds: String?) {
        val viewId = webView.viewId
        FinAppTrace.d("PageCore", String.format("view@%s publish(), event=%s, params=%s, viewIds=%s", viewId, event, params, viewIds))

        if (event != null) {
            when (event) {
                "custom_event_viewReady" -> checkViewReady()
                "custom_event_H5_LOG_MSG" -> FinAppTrace.d("PageCore", params)
                "custom_event_DOMContentLoaded" -> {
                    FinAppTrace.d("PageCore", "custom_event_DOMContentLoaded")
                    // Hidden or preloaded pages send no route here.
                    if (isVisible()) {
                        if (!isPreload) {
                            onDomContentLoaded()
                        }
                    }
                    dispatchEvent("DOMContentLoaded", params)
                    webView.setScrollBarEnabled(false, true)
                    htmlWebLayout.webView.setScrollBarEnabled(true, true)
                    // DOM load changes the content height, so the covers and WebRTC layers are
                    // resized again.
                    syncScrollRange()

                    // Remote debugging switches only if this page is the container's current page.
                    if (AppletManager.finAppInfo.appType == "remoteDebug") {
                        val pageCoreId = pageWebView.viewId.toString()
                        val currentPageId = getFinAppletContainer().currentPage?.pageCoreId?.toString()
                        if (currentPageId == pageCoreId) {
                            RemoteDebugManager.switchWebView(pageCoreId)
                        }
                    }

                }
                "custom_event_PAGE_EVENT" -> dispatchEvent(event, params)
                "custom_event_PAGE_SHARE" -> dispatchEvent("onShareAppMessage", params)
                "custom_event_getImageBase64" -> pageEventHandler.handleEvent(event, params)
                else -> dispatchEvent(event, params)
            }
        } else {
            dispatchEvent(event, params)
        }
        callback.onPublish(this, event, params, viewIds)
    }

    fun invokeNativeViewTask(params: String?, callback: ICallback?) = mNativeView.invokeTask(params, callback)

    /**
     * Both arguments are inserted raw, e.g. id 12 and result {"errMsg":"x:ok"} give
     * invokeCallbackHandler(12,{"errMsg":"x:ok"}).
     */
    fun invokeCallbackHandler(callbackId: String?, result: String?) {
        pageWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result))
    }

    /**
     * Both arguments must be non-null; a null throws NullPointerException.
     */
    fun registerNativeCallback(callback: String?, valueCallback: ICallback?) {
        mNativeView.registerCallback(callback!!, valueCallback!!)
    }


    /**
     * Maps auto to user-chosen rotation, portrait to portrait and landscape to user landscape,
     * then reports ok.
     */
    private fun handleSetPageOrientation(params: String?, callback: String?) {
        when (optJsonString(params, "orientation", "")) {
            "auto" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                invokeCallbackHandler(callback, apiOkString("setPageOrientation"))
            }
            "portrait" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                invokeCallbackHandler(callback, apiOkString("setPageOrientation"))
            }
            "landscape" -> {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                invokeCallbackHandler(callback, apiOkString("setPageOrientation"))
            }
            else -> {
                // Any other value, including a missing one, forces portrait and reports fail.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                invokeCallbackHandler(callback, apiFailString("setPageOrientation"))
            }
        }
    }

    /**
     * Receives every invoke and publish after PageView has done its own handling.
     */
    interface PageCallback {
        fun onInvoke(pageView: PageView, event: String?, params: String?, callbackId: String?)

        fun onPublish(pageView: PageView, event: String?, params: String?, viewIds: String?)
    }

    companion object
}
