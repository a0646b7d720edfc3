package com.syvonix.lib.applet.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.filestore.AppletManager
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
        controllers.filter { !it.get().isDestroyed }.forEach {
            it.get().finish()
            it.pause().stop().destroy()
        }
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
    }

    @Test
    fun sameVersionOpensFromTheStoredArchive() {
        val first = openApplet("demo-applet")
        waitForServicePage(first.get())
        val applet = AppletManager.getOrCreate(app).appletStore.get("demo-applet")!!
        val archive = File(ArchiveUtils.getArchivePath(app, storeConfig.storeName, "demo-applet", "release", applet.version, applet.fileMd5), "demo-applet.zip")
        archive.setLastModified(STORED_TIME)
        first.pause().stop().destroy()

        waitForServicePage(openApplet("demo-applet").get())

        assertEquals(STORED_TIME, archive.lastModified())
    }

    @Test
    fun failedDownloadEndsOnTheFailurePage() {
        val activity = openApplet("no-such-applet").get()
        val loader = activity.finAppletContainer.appletHost.loader
        idleUntil { loader.getState().name == "FailureDialog" }

        val loadingPage = activity.finAppletContainer.loadingPage
        assertEquals(View.VISIBLE, loadingPage.failureLayout.visibility)
        assertEquals(View.GONE, loadingPage.loadingLayout.visibility)
        assertTrue(texts(loadingPage.failureLayout).any { it.isNotEmpty() })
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
