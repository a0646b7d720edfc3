package com.syvonix.lib.applet.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.service.view.ServiceWebView
import com.syvonix.lib.applet.utils.ArchiveUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.stubs.store.StoreServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.io.File

/**
 * Opens applets of the store stand-in behind the licence check, as the SDK does once a start is
 * allowed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class AppletLoadingTest {

    private val app
        get() = RuntimeEnvironment.getApplication()

    private val storeConfig by lazy {
        val apiServer = StoreServer.shared.apiServer
        FinStoreConfig("sdkKey", "sdkSecret", apiServer, apiServer, "", "fingerprint", "MD5")
    }

    private val controllers = mutableListOf<ActivityController<FinAppHomeActivity>>()

    @Before
    fun forgetStoredApplets() {
        AppletManager.getOrCreate(app).appletStore.clearAll()
    }

    @After
    fun closeApplets() {
        closeAll(*controllers.toTypedArray())
    }

    @Test
    fun releaseAppletLoadsToItsFirstPage() {
        val activity = openApplet("demo-applet").get()
        val serviceWebView = waitForServicePage(activity)

        val applet = AppletManager.getOrCreate(app).appletStore.get("demo-applet")!!
        val archiveDir = ArchiveUtils.getArchivePath(app, storeConfig.storeName, "demo-applet", "release", applet.version, applet.fileMd5)
        assertTrue(File(archiveDir, "demo-applet.zip").isFile)
        val frameworkDir = StorageUtil.getFrameworkDir(app, storeConfig.storeName, applet.frameworkVersion)
        assertTrue(frameworkDir.list()!!.isNotEmpty())
        val sourceDir = StorageUtil.getMiniAppSourceDir(app, storeConfig.storeName, applet.frameworkVersion, "demo-applet")
        val servicePage = File(sourceDir, "service.html")
        assertTrue(servicePage.isFile)
        assertTrue(recording(serviceWebView).loadedUrls.any { it.startsWith("file:") && it.endsWith(servicePage.absolutePath) })

        serviceBridge(serviceWebView).publish("custom_event_serviceReady", File(sourceDir, "app-config.json").readText(), "[]")
        idle()

        assertTrue(recording(serviceWebView).scripts.any { it.contains("subscribeHandler('onServiceReadyDone'") })
        val rootPath = activity.mAppConfig.rootPath
        assertTrue(rootPath.isNotEmpty())
        assertEquals(rootPath, activity.currentPage?.pagePath)
        val firstPage = shadowOf(activity.currentPage!!.currentPageCore.pageWebView).lastLoadDataWithBaseURL
        assertEquals(File(sourceDir, rootPath).readText(), firstPage.data)
    }

    @Test
    fun sameVersionOpensFromTheStoredArchive() {
        val first = openApplet("demo-applet")
        waitForServicePage(first.get())
        val applet = AppletManager.getOrCreate(app).appletStore.get("demo-applet")!!
        val archive = File(ArchiveUtils.getArchivePath(app, storeConfig.storeName, "demo-applet", "release", applet.version, applet.fileMd5), "demo-applet.zip")
        archive.setLastModified(STORED_TIME)
        closeAll(first)

        waitForServicePage(openApplet("demo-applet").get())

        assertEquals(STORED_TIME, archive.lastModified())
    }

    @Test
    fun newVersionOnTheStoreIsFetched() {
        val appletDir = copyApplet("demo-applet", "versioned-applet", withSource = true)
        closeAll(openApplet("versioned-applet").also { waitForServicePage(it.get()) })
        val appletJson = File(appletDir, "applet.json")
        appletJson.writeText(appletJson.readText().replace("\"1.0.0\"", "\"1.0.1\"").replace("\"sequence\": 1", "\"sequence\": 2"))

        openApplet("versioned-applet")
        val store = AppletManager.getOrCreate(app).appletStore
        idleUntil { store.get("versioned-applet")?.version == "1.0.1" }

        val applet = store.get("versioned-applet")!!
        val archive = File(ArchiveUtils.getArchivePath(app, storeConfig.storeName, "versioned-applet", "release", "1.0.1", applet.fileMd5), "versioned-applet.zip")
        idleUntil { archive.isFile }
    }

    @Test
    fun failedDownloadEndsOnTheFailurePageAndTheHostHearsIt() {
        // The store knows the applet but has no package for it, so its download answers 404.
        copyApplet("demo-applet", "broken-applet", withSource = false)
        FinAppClient.init(app, FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build(), hostCallback())
        val hostHeard = mutableListOf<String?>()
        FinAppClient.finAppManager!!.appletCallbacks["broken-applet"] = hostCallback { hostHeard.add(it) }

        val activity = openApplet("broken-applet").get()
        val loader = activity.finAppletContainer.appletHost.loader
        idleUntil { loader.getState().name == "FailureDialog" }

        val loadingPage = activity.finAppletContainer.loadingPage
        assertEquals(View.VISIBLE, loadingPage.failureLayout.visibility)
        assertEquals(View.GONE, loadingPage.loadingLayout.visibility)
        assertEquals(1, hostHeard.size)
        assertTrue(hostHeard[0]!!.isNotEmpty() && texts(loadingPage.failureLayout).any { it.contains(hostHeard[0]!!) })
    }

    @Test
    fun invokeOfAnEventNoApiServesAnswersFail() {
        val serviceWebView = waitForServicePage(openApplet("demo-applet").get())

        val scripts = recording(serviceWebView).scripts
        val before = scripts.size

        serviceBridge(serviceWebView).invoke("noSuchApi", "{}", "7")
        idle()

        assertEquals(
            listOf("javascript:ServiceJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"noSuchApi:fail\"})"),
            scripts.drop(before).filter { it.contains("invokeCallbackHandler") }
        )
    }

    /**
     * A new applet of the store stand-in, with the metadata of another one.
     */
    private fun copyApplet(from: String, to: String, withSource: Boolean): File {
        val applets = File(StoreServer.shared.dataDir, "applets")
        val dir = File(applets, to)
        File(applets, "$from/applet.json").copyTo(File(dir, "applet.json"), true)
        val metadata = File(dir, "applet.json").readText().replace("\"$from", "\"$to")
        File(dir, "applet.json").writeText(metadata.replace(Regex("\"name\": \"[^\"]*\""), "\"name\": \"$to\""))
        if (withSource) {
            File(applets, "$from/source").copyRecursively(File(dir, "source"), true)
        }
        return dir
    }

    private fun closeAll(vararg opened: ActivityController<FinAppHomeActivity>) {
        opened.filter { !it.get().isDestroyed }.forEach {
            it.get().finish()
            it.pause().stop().destroy()
        }
    }

    /**
     * What a host app gives the SDK to hear about a start; errors go to onError.
     */
    private fun hostCallback(onError: (String?) -> Unit = {}) = object : FinCallback<Any?> {
        override fun onSuccess(result: Any?) {}
        override fun onError(code: Int, error: String?) = onError(error)
        override fun onProgress(status: Int, info: String?) {}
    }

    /**
     * The intent ipc.AppletIpc builds for an applet whose start passed the licence check.
     */
    private fun appletIntent(appId: String): Intent {
        val finAppConfig = FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build()
        val finAppInfo = FinAppInfo().apply {
            this.appId = appId
            appType = "release"
            finStoreConfig = storeConfig
        }
        return Intent(app, FinAppHomeActivity::class.java)
            .putExtra("finAppConfig", Gson().toJson(finAppConfig))
            .putExtra("finAppInfo", Gson().toJson(finAppInfo))
    }

    private fun openApplet(appId: String): ActivityController<FinAppHomeActivity> {
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, appletIntent(appId)).setup().also {
            controllers.add(it)
        }
    }

    /**
     * The loader works on other threads and answers on the main thread.
     */
    private fun idle() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
        }
        assertTrue(condition())
    }

    private fun waitForServicePage(activity: FinAppHomeActivity): ServiceWebView {
        var webView: ServiceWebView? = null
        idleUntil {
            webView = findView(activity.window.decorView, ServiceWebView::class.java)
            webView?.let { view -> recording(view).loadedUrls.any { it.endsWith("/service.html") } } == true
        }
        return webView!!
    }

    private fun serviceBridge(webView: ServiceWebView): IBridge {
        val bridge = shadowOf(webView).getJavascriptInterface(ServiceWebView.JS_INTERFACE_NAME)
        assertNotNull(bridge)
        return bridge as IBridge
    }

    private fun recording(webView: ServiceWebView): RecordingWebViewShadow = Shadow.extract(webView)

    private fun <T : View> findView(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) {
            return type.cast(view)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findView(view.getChildAt(i), type)?.let { return it }
            }
        }
        return null
    }

    private fun texts(view: View): List<String> {
        return when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    companion object {
        private const val STORED_TIME = 1_000_000_000_000L
    }
}
