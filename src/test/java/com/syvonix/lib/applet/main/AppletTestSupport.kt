package com.syvonix.lib.applet.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.view.ViewGroup
import com.google.gson.Gson
import com.syvonix.lib.applet.bridge.AppPage
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.service.view.ServiceWebView
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.stubs.store.StoreServer
import org.junit.Assert.assertNotNull
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import java.io.File

/**
 * Opens applets of the store stand-in behind the licence check and plays the applet's JS through
 * the bridges of its web views. Tests using it run with RecordingWebViewShadow.
 */
class AppletTestSupport {

    /**
     * This is a getter rather than a stored value, because each test gets a new application.
     */
    val app
        get() = RuntimeEnvironment.getApplication()

    val storeConfig by lazy {
        val apiServer = StoreServer.shared.apiServer
        FinStoreConfig("sdkKey", "sdkSecret", apiServer, apiServer, "", "fingerprint", "MD5")
    }

    private val controllers = mutableListOf<ActivityController<FinAppHomeActivity>>()

    /**
     * Callback ids start at 100 and grow with each invoke, so each answer is matched to its own
     * call.
     */
    private var nextCallbackId = 100

    /**
     * The intent ipc.AppletIpc builds for an applet whose start passed the licence check.
     */
    fun appletIntent(appId: String): Intent {
        val finAppConfig = FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build()
        val finAppInfo = FinAppInfo().apply {
            this.appId = appId
            appType = "release"
            finStoreConfig = storeConfig
        }
        // The config and info travel as Gson JSON in the extras "finAppConfig" and "finAppInfo",
        // which is where the activity reads them.
        return Intent(app, FinAppHomeActivity::class.java)
            .putExtra("finAppConfig", Gson().toJson(finAppConfig))
            .putExtra("finAppInfo", Gson().toJson(finAppInfo))
    }

    fun openApplet(appId: String): ActivityController<FinAppHomeActivity> {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // closeApplets can end it.
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, appletIntent(appId)).setup().also {
            controllers.add(it)
        }
    }

    /**
     * The host app's init with this store (and the user id), its handler set.
     */
    fun initHost(handler: IAppletHandler, userId: String? = null) {
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).setUserId(userId).build()
        FinAppClient.init(app, config, object : FinCallback<Any?> {
            override fun onSuccess(result: Any?) {}
            override fun onError(code: Int, error: String?) {}
            override fun onProgress(status: Int, info: String?) {}
        })
        // The handler is set after init, on the client that init just set up.
        FinAppClient.appletApiManager.setAppletHandler(handler)
    }

    /**
     * The store keeps its records across tests, while each test starts with empty app folders.
     */
    fun forgetStoredApplets() {
        AppletManager.getOrCreate(app).appletStore.clearAll()
    }

    fun closeApplets() {
        // Activities already destroyed are skipped, and finish comes before the lifecycle is
        // driven down to destroy.
        controllers.filter { !it.get().isDestroyed }.forEach {
            it.get().finish()
            it.pause().stop().destroy()
        }
    }

    /**
     * The loader works on other threads and answers on the main thread.
     */
    fun idle() {
        // The short sleep lets background threads post their results before the main looper is
        // drained.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lets the main thread's clock run on, for delayed and animated work.
     */
    fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    }

    fun idleUntil(condition: () -> Boolean) {
        // The wait is capped at 60 seconds of wall time. The assert after the loop turns a timeout
        // into a failure instead of a hang.
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
        }
        assertTrue(condition())
    }

    fun waitForServicePage(activity: FinAppHomeActivity): ServiceWebView {
        var webView: ServiceWebView? = null
        idleUntil {
            webView = findView(activity.window.decorView, ServiceWebView::class.java)
            // The service page counts as found once its web view has loaded a URL ending in
            // /service.html.
            webView?.let { view -> recording(view).loadedUrls.any { it.endsWith("/service.html") } } == true
        }
        return webView!!
    }

    /**
     * Opens the applet and plays the framework's serviceReady with the applet's app-config.json,
     * which opens the first page.
     */
    fun launchApplet(appId: String): LaunchedApplet {
        val activity = openApplet(appId).get()
        val serviceWebView = waitForServicePage(activity)
        val info = activity.mFinAppInfo
        val sourceDir = StorageUtil.getMiniAppSourceDir(app, storeConfig.storeName, info.frameworkVersion, appId)
        serviceBridge(serviceWebView).publish("custom_event_serviceReady", File(sourceDir, "app-config.json").readText(), "[]")
        idle()
        return LaunchedApplet(activity, serviceWebView)
    }

    fun serviceBridge(webView: ServiceWebView): IBridge = jsBridge(webView, ServiceWebView.JS_INTERFACE_NAME)

    /**
     * The object a page's JS calls as FinChatJSBridge.
     */
    fun pageBridge(pageView: PageView): IBridge = jsBridge(pageView.pageWebView, FinWebView.JS_INTERFACE_NAME)

    private fun jsBridge(webView: android.webkit.WebView, name: String): IBridge {
        val bridge = shadowOf(webView).getJavascriptInterface(name)
        assertNotNull(bridge)
        // The cast fails if the object under that name does not implement IBridge.
        return bridge as IBridge
    }

    fun recording(webView: android.webkit.WebView): RecordingWebViewShadow = Shadow.extract(webView)

    fun <T : View> findView(view: View, type: Class<T>): T? = findViews(view, type).firstOrNull()

    fun <T : View> findViews(view: View, type: Class<T>): List<T> {
        if (type.isInstance(view)) {
            // The view itself is checked before its children, so findView returns the first match
            // in depth-first order.
            return listOf(type.cast(view)!!)
        }
        if (view is ViewGroup) {
            return (0 until view.childCount).flatMap { findViews(view.getChildAt(it), type) }
        }
        return emptyList()
    }

    /**
     * The text view under view that shows text.
     */
    fun textView(view: View, text: String): TextView = findViews(view, TextView::class.java).first { it.text == text }

    /**
     * An applet opened to its first page, played through its bridges.
     */
    inner class LaunchedApplet(val activity: FinAppHomeActivity, val serviceWebView: ServiceWebView) {

        val serviceScripts: List<String>
            get() = recording(serviceWebView).scripts

        val pageManager: PageManager
            get() = activity.finAppletContainer.pageManager!!

        /**
         * The pages of the stack, as the page container shows them.
         */
        val pages: List<AppPage>
            get() = findViews(activity.finAppletContainer.containerView, AppPage::class.java)

        val currentPageView: PageView
            get() = pageManager.currentPage()!!.currentPageCore

        /**
         * The page's JS reports its DOM loaded.
         */
        fun domContentLoaded(pageView: PageView) {
            pageBridge(pageView).publish("custom_event_DOMContentLoaded", "{}", "[]")
            idle()
        }

        /**
         * Invokes the API as the service's JS does and returns the answer's JSON text.
         */
        fun invoke(event: String, params: String = "{}"): String {
            val callbackId = nextCallbackId++
            serviceBridge(serviceWebView).invoke(event, params, callbackId.toString())
            // The answer is the text between this prefix and the script's closing ")".
            val prefix = "javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,"
            var answer: String? = null
            idleUntil {
                answer = serviceScripts.firstOrNull { it.startsWith(prefix) }
                answer != null
            }
            // A final idle runs any work posted along with the answer.
            idle()
            return answer!!.removePrefix(prefix).removeSuffix(")")
        }

        /**
         * The params of each event of that name sent to the service's JS (subscribeHandler) from
         * script index on.
         */
        fun serviceEvents(name: String, from: Int = 0): List<String> {
            val prefix = "javascript:ServiceJSBridge.subscribeHandler('$name',"
            return serviceScripts.drop(from).filter { it.startsWith(prefix) }.map {
                // The last argument is dropped. For example,
                // "…subscribeHandler('onAppRoute',{"path":"a"},3)" yields {"path":"a"}.
                it.removePrefix(prefix).removeSuffix(")").substringBeforeLast(",")
            }
        }

        /**
         * The onAppRoute events sent to the service from script index on.
         */
        fun appRoutes(from: Int = 0): List<JSONObject> = serviceEvents("onAppRoute", from).map { JSONObject(it) }
    }
}
