package com.syvonix.example

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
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
import java.io.File

/**
 * The example host app (README "Start"): what an app that embeds the SDK does, step by step,
 * against the store stand-in, printing each callback and each activity started, and saving a
 * screenshot of the last screen shown to target/example/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleHost {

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
        FinAppClient.init(app, config, PrintingCallback("init"))

        // 4. Search the store's applets
        val search = PrintingCallback<SearchAppletResponse>("searchApplet") { response ->
            "${response?.total} found: " + response?.list.orEmpty().joinToString { "${it.appId} (${it.name})" }
        }
        FinAppClient.appletApiManager.searchApplet(SearchAppletRequest(apiServer, "applet"), search)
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
    }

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
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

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
            val end = System.currentTimeMillis() + 10_000
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return result
        }
    }
}
