package com.syvonix.example

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.view.ServiceWebView
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.stubs.store.StoreServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The example host app (README "Start"): what an app that embeds the SDK does, step by step,
 * against the store stand-in, printing each callback and each activity started, and saving a
 * screenshot of the last screen shown to target/example/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleHost {

    /**
     * Robolectric records each activity started through this application, so steps 6 and 7 read
     * the started activities from it with shadowOf(app).
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // 1. The applet store: the stand-in server on a free loopback port
        val apiServer = StoreServer.shared.apiServer
        println("store server: $apiServer")

        // 2. The host app's screen
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("host activity: ${host.javaClass.name}")

        // 3. Init the SDK with the store
        val storeConfig = FinStoreConfig("example-sdk-key", "example-sdk-secret", apiServer, apiServer, "", "example", "MD5")
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).setUserId("example-user").build()
        // Nothing waits on the init callback. Its answers print whenever they arrive.
        FinAppClient.init(app, config, PrintingCallback("init"))

        // 4. Search the store's applets
        val search = PrintingCallback<SearchAppletResponse>("searchApplet") { response ->
            "${response?.total} found: " + response?.list.orEmpty().joinToString { "${it.appId} (${it.name})" }
        }
        FinAppClient.appletApiManager.searchApplet(SearchAppletRequest(apiServer, "applet"), search)
        // If the search fails or lists nothing, the start still runs with "demo-applet".
        val appId = search.await()?.list?.firstOrNull()?.appId ?: "demo-applet"

        // 5. Start one: the licence check refuses the key, so the start ends on the failure page
        val start = PrintingCallback<String>("startApplet $appId")
        FinAppClient.appletApiManager.startApplet(host, IFinAppletRequest.fromAppId(apiServer, appId), start)
        start.await()

        // 6. The activity the SDK started, shown and saved as a screenshot
        val intent = shadowOf(app).nextStartedActivity ?: error("no activity started")
        println("activity started: ${intent.component?.className}")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val shown = Robolectric.buildActivity(activityClass, intent).setup().get()
        saveScreenshot(shown.window.decorView, File("target/example/screen.png"))

        // 7. Behind the licence check: the store opens an applet (the one with a tab bar) as the SDK
        // does once a start is allowed, and the host's callback is kept until the applet reports
        // its launch
        println("-- behind the licence check --")
        // search is already done, so await() returns the stored response at once.
        val tabAppletId = search.await()?.list?.lastOrNull()?.appId ?: "tab-applet"
        val launch = PrintingCallback<Any?>("launch $tabAppletId")
        FinStores(app, config).getStore(apiServer)!!
            .startApp(host, tabAppletId, "release", null, null, null, null, false, false, null)
        // This is set after startApp returns but before the activity is built. The callback is in
        // place before the applet can report its launch.
        FinAppClient.finAppManager!!.appletCallbacks[tabAppletId] = launch
        val opened = shadowOf(app).nextStartedActivity
        println("activity started: ${opened.component?.className}")
        val applet = Robolectric.buildActivity(FinAppHomeActivity::class.java, opened).setup().get()

        // 8. The loaders fetch the applet's info, the framework and the package, unzip them and
        // load the service page
        val serviceWebView = awaitView(applet, ServiceWebView::class.java) { shadowOf(it).lastLoadedUrl != null }
        println("service page: ${shadowOf(serviceWebView).lastLoadedUrl}")

        // 9. The framework's service JS reports it has started and is ready, with the applet's
        // config, which sends appLaunch and opens the first page
        val appConfigJson = File(applet.mAppConfig.getMiniAppSourcePath(applet), "app-config.json").readText()
        val service = jsInterface(serviceWebView, ServiceWebView.JS_INTERFACE_NAME)
        service.publish("custom_event_serviceStart", appConfigJson, "[]")
        service.publish("custom_event_serviceReady", appConfigJson, "[]")
        // Runs the main looper so the page that serviceReady opens exists before currentPage is
        // read.
        idle()
        val page = applet.currentPage!!.currentPageCore
        println("appLaunch -> first page: ${page.path}, loaded in ${shadowOf(page.pageWebView).lastLoadDataWithBaseURL?.baseUrl}")

        // 10. The page's JS reports its DOM is loaded: the launch completes and the host hears it
        jsInterface(page.pageWebView, FinWebView.JS_INTERFACE_NAME).publish("custom_event_DOMContentLoaded", "{}", "[${page.pageWebView.viewId}]")
        launch.await()
        ShadowLog.getLogsForTag("AppletPerformance").forEach { println("loading event: ${it.msg}") }
        saveScreenshot(applet.window.decorView, File("target/example/applet.png"))
    }

    /**
     * Runs the tasks pending on the main looper, then sleeps 10 ms so work on other threads can
     * move on before the next pass.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /**
     * Polls for up to 60 s. ready lets a caller wait for more than the view existing. Throws once
     * time runs out.
     */
    private fun <T : View> awaitView(activity: Activity, type: Class<T>, ready: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            findView(activity.window.decorView, type)?.takeIf(ready)?.let { return it }
        }
        error("no ${type.simpleName} ready")
    }

    /**
     * Depth-first search that checks the view before its children, in child order. Returns the
     * first match.
     */
    private fun <T : View> findView(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) {
            return type.cast(view)
        }
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it), type) } }
    }

    /**
     * The object the web view's JS calls, as Robolectric holds it.
     */
    private fun jsInterface(webView: WebView, name: String) = shadowOf(webView).getJavascriptInterface(name) as IBridge

    /**
     * Measures and lays out at the full display size before drawing. With w360dp-h640dp at xhdpi
     * (2x), the bitmap is 720 × 1280 px.
     */
    private fun saveScreenshot(view: View, file: File) {
        val metrics = app.resources.displayMetrics
        view.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * done is set by either answer, but result only by onSuccess. After an error, await() returns
     * null. onProgress never ends the wait.
     */
    private class PrintingCallback<T>(
        private val name: String,
        private val describe: (T?) -> String = { it.toString() }
    ) : FinCallback<T> {

        private var done = false
        private var result: T? = null

        override fun onSuccess(result: T) {
            println("$name -> onSuccess: ${describe(result)}")
            this.result = result
            done = true
        }

        override fun onError(code: Int, error: String?) {
            println("$name -> onError: $code, $error")
            done = true
        }

        override fun onProgress(status: Int, info: String?) {
            println("$name -> onProgress: $status, $info")
        }

        /**
         * The SDK answers on the main thread.
         */
        fun await(): T? {
            // Gives up after 60 s and returns whatever was recorded, null if no answer came. It
            // does not throw.
            val end = System.currentTimeMillis() + 60_000
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return result
        }
    }
}
