/*
 * Tests the path from a start intent to a running applet. openApplet builds FinAppHomeActivity
 * from the intent, and its loader fetches the applet archive and framework from StoreServer into
 * app folders. The service web view then loads service.html, and the tests play the framework's JS
 * events through the bridges that RecordingWebViewShadow records. Each test starts with an empty
 * applet store and closes the activities it opened. The cases cover the first page, reuse of a
 * stored archive, a newer store version, a failed download, a relaunch by a new intent and an
 * unknown API.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppClient
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.ArchiveUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

/**
 * Opens applets of the store stand-in behind the licence check, as the SDK does once a start is
 * allowed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class AppletLoadingTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own list of opened
     * activities and its own callback ids.
     */
    private val support = AppletTestSupport()

    private val app
        get() = support.app

    private val storeConfig
        get() = support.storeConfig

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun releaseAppletLoadsToItsFirstPage() {
        val launched = support.launchApplet("demo-applet")
        val activity = launched.activity

        val applet = AppletManager.getOrCreate(app).appletStore.get("demo-applet")!!
        // The archive folder is keyed by store name, app id, type, version and file MD5, so a new
        // version or a new package gets its own folder.
        val archiveDir = ArchiveUtils.getArchivePath(app, storeConfig.storeName, "demo-applet", "release", applet.version, applet.fileMd5)
        assertTrue(File(archiveDir, "demo-applet.zip").isFile)
        val frameworkDir = StorageUtil.getFrameworkDir(app, storeConfig.storeName, applet.frameworkVersion)
        // A non-empty framework folder shows that the framework was unpacked.
        assertTrue(frameworkDir.list()!!.isNotEmpty())
        val sourceDir = StorageUtil.getMiniAppSourceDir(app, storeConfig.storeName, applet.frameworkVersion, "demo-applet")
        // The framework is ready, so the service page is the one written into it, loading its script.
        val servicePage = StorageUtil.getServiceHtmlFile(app, storeConfig.storeName, applet.frameworkVersion)
        assertTrue(servicePage.readText().contains("../script/service.js"))
        assertTrue(support.recording(launched.serviceWebView).loadedUrls.any { it.startsWith("file:") && it.endsWith(servicePage.absolutePath) })

        assertTrue(launched.serviceScripts.any { it.contains("subscribeHandler('onServiceReadyDone'") })
        val rootPath = activity.mAppConfig.rootPath
        assertTrue(rootPath.isNotEmpty())
        assertEquals(rootPath, activity.currentPage?.pagePath)
        // The first page reaches its web view through loadDataWithBaseURL, carrying the text of
        // the root page file unchanged.
        val firstPage = shadowOf(launched.currentPageView.pageWebView).lastLoadDataWithBaseURL
        assertEquals(File(sourceDir, rootPath).readText(), firstPage.data)
    }

    @Test
    fun syncedAppletOpensItsFirstPageWhenTheServiceStarts() {
        val activity = support.openApplet("demo-applet").get()
        val serviceWebView = support.waitForServicePage(activity)
        val sourceDir = StorageUtil.getMiniAppSourceDir(app, storeConfig.storeName, activity.mFinAppInfo.frameworkVersion, "demo-applet")

        // serviceStart is played here instead of the serviceReady that launchApplet uses, and it
        // too opens the root page and hides the loading layout.
        support.serviceBridge(serviceWebView).publish("custom_event_serviceStart", File(sourceDir, "app-config.json").readText(), "[]")
        support.idle()

        assertEquals(activity.mAppConfig.rootPath, activity.currentPage?.pagePath)
        assertEquals(View.GONE, activity.finAppletContainer.loadingPage.loadingLayout.visibility)
    }

    @Test
    fun pluginPageOfAPackageIsFoundByItsPathInTheApplet() {
        val activity = support.launchApplet("demo-applet").activity
        activity.mAppConfig.initConfig(activity, """{"plugins":{"chart":{"provider":"chart-provider","version":"1.0.0"}}}""")
        val charts = Package("charts", "charts/", listOf("pages/index/index", "plugin://chart/index"), false, null, null, null)
        activity.mFinAppInfo.packages = listOf(charts)

        assertSame(charts, activity.finAppletContainer.packageManager.findPackageByPagePath("__plugin__/chart-provider/index.html"))
    }

    @Test
    fun sameVersionOpensFromTheStoredArchive() {
        val first = support.openApplet("demo-applet")
        support.waitForServicePage(first.get())
        val applet = AppletManager.getOrCreate(app).appletStore.get("demo-applet")!!
        val archive = File(ArchiveUtils.getArchivePath(app, storeConfig.storeName, "demo-applet", "release", applet.version, applet.fileMd5), "demo-applet.zip")
        // A fixed modification time is set here; if the second open wrote the archive again, this
        // time would change.
        archive.setLastModified(STORED_TIME)
        support.closeApplets()

        support.waitForServicePage(support.openApplet("demo-applet").get())

        assertEquals(STORED_TIME, archive.lastModified())
    }

    @Test
    fun newVersionOnTheStoreIsFetched() {
        // With its source copied, the store has a package to serve for the new id.
        val appletDir = copyApplet("demo-applet", "versioned-applet", withSource = true)
        support.waitForServicePage(support.openApplet("versioned-applet").get())
        support.closeApplets()
        val appletJson = File(appletDir, "applet.json")
        // Only the store's metadata changes: version 1.0.0 becomes 1.0.1 and sequence 1 becomes 2.
        // The replacements need the exact spacing, so if the file's format differs nothing changes
        // and the waits below fail after 60 seconds.
        appletJson.writeText(appletJson.readText().replace("\"1.0.0\"", "\"1.0.1\"").replace("\"sequence\": 1", "\"sequence\": 2"))

        val activity = support.openApplet("versioned-applet").get()
        val store = AppletManager.getOrCreate(app).appletStore
        support.idleUntil { store.get("versioned-applet")?.version == "1.0.1" }

        val applet = store.get("versioned-applet")!!
        // The new version's archive is stored under its own version and MD5 folder.
        val archive = File(ArchiveUtils.getArchivePath(app, storeConfig.storeName, "versioned-applet", "release", "1.0.1", applet.fileMd5), "versioned-applet.zip")
        support.idleUntil { archive.isFile }
        // the running applet is told the new version's info
        support.idleUntil { activity.finAppletContainer.finAppInfo.appVersion == "1.0.1" }
        assertEquals(applet.fileMd5, activity.finAppletContainer.finAppInfo.md5)
    }

    @Test
    fun failedDownloadEndsOnTheFailurePageAndTheHostHearsIt() {
        // The store knows the applet but has no package for it, so its download answers 404.
        copyApplet("demo-applet", "broken-applet", withSource = false)
        FinAppClient.init(app, FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build(), hostCallback())
        val hostHeard = mutableListOf<String?>()
        // The callback kept in appletCallbacks under this app id is where the host hears this
        // start's error text.
        FinAppClient.finAppManager!!.appletCallbacks["broken-applet"] = hostCallback { hostHeard.add(it) }

        val activity = support.openApplet("broken-applet").get()
        val loader = activity.finAppletContainer.appletHost.loader
        // The loader's state is matched by its enum name.
        support.idleUntil { loader.getState().name == "FailureDialog" }

        val loadingPage = activity.finAppletContainer.loadingPage
        assertEquals(View.VISIBLE, loadingPage.failureLayout.visibility)
        assertEquals(View.GONE, loadingPage.loadingLayout.visibility)
        assertEquals(1, hostHeard.size)
        // The host's error text must be non-empty and must appear inside some text of the failure
        // layout.
        assertTrue(hostHeard[0]!!.isNotEmpty() && texts(loadingPage.failureLayout).any { it.contains(hostHeard[0]!!) })
        // The download's own failure comes first; once the framework is in too, the loader's final
        // listener shows the failure again (the host heard it once). The test ends after that.
        support.idleUntil { ShadowLog.getLogsForTag("AppletPerformance").count { it.msg.startsWith("broken-applet failure") } == 2 }
        assertEquals(1, hostHeard.size)
    }

    @Test
    fun loadFailureOfAnAppletClosedMeanwhileEndsItsStateOnly() {
        val activity = support.openApplet("demo-applet").get()
        support.waitForServicePage(activity)
        support.closeApplets()

        // The activity is already destroyed at this point, so showing the failure dialog is
        // expected only to move the loader's state.
        activity.finAppletContainer.appletHost.showDialog(false, "title", "message")

        assertEquals("FailureDialog", activity.finAppletContainer.appletHost.loader.getState().name)
    }

    @Test
    fun aNewStartOfTheOpenAppletRelaunchesItAtItsPage() {
        val launched = support.launchApplet("demo-applet")
        // Opening the detail page first puts a second page on the stack.
        launched.invoke("navigateTo", """{"url":"pages/detail/detail"}""")
        // Scripts sent before this index are skipped when looking for the relaunch's
        // onServiceReadyDone.
        val from = launched.serviceScripts.size
        val intent = support.appletIntent("demo-applet")
        val info = Gson().fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        info.startParams = FinAppInfo.StartParams("/pages/detail/detail", "id=7", null, null)
        intent.putExtra("finAppInfo", Gson().toJson(info))

        // onNewIntent is not public on the activity, so it is called by reflection with the
        // changed intent.
        ReflectionHelpers.callInstanceMethod<Unit>(launched.activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        support.idle()

        assertEquals(1, launched.pages.size)
        // After the relaunch the stack holds one page, whose path carries .html and the
        // URL-encoded query: id=7 becomes id%3D7.
        assertEquals("pages/detail/detail.html?id%3D7", launched.currentPageView.path)
        val ready = JSONObject(launched.serviceEvents("onServiceReadyDone", from).single())
        // The service is told the path without its leading slash, and the query parsed into an
        // object.
        assertEquals("pages/detail/detail", ready.getString("path"))
        assertEquals("7", ready.getJSONObject("query").getString("id"))
    }

    @Test
    fun invokeOfAnEventNoApiServesAnswersFail() {
        val launched = support.launchApplet("demo-applet")

        // An unknown API answers with an errMsg made of the event name followed by :fail.
        assertEquals("{\"errMsg\":\"noSuchApi:fail\"}", launched.invoke("noSuchApi"))
    }

    /**
     * A new applet of the store stand-in, with the metadata of another one.
     */
    private fun copyApplet(from: String, to: String, withSource: Boolean): File {
        val applets = File(StoreServer.shared.dataDir, "applets")
        val dir = File(applets, to)
        File(applets, "$from/applet.json").copyTo(File(dir, "applet.json"), true)
        // Every string value that starts with the source id is rewritten, so demo-applet becomes
        // the new id in ids and in any values that begin with it.
        val metadata = File(dir, "applet.json").readText().replace("\"$from", "\"$to")
        // The name is set to the new id; the regex matches only a name key followed by exactly one
        // space.
        File(dir, "applet.json").writeText(metadata.replace(Regex("\"name\": \"[^\"]*\""), "\"name\": \"$to\""))
        if (withSource) {
            File(applets, "$from/source").copyRecursively(File(dir, "source"), true)
        }
        return dir
    }

    /**
     * What a host app gives the SDK to hear about a start; errors go to onError.
     */
    private fun hostCallback(onError: (String?) -> Unit = {}) = object : FinCallback<Any?> {
        override fun onSuccess(result: Any?) {}
        // Only the error text is passed on; the code is dropped.
        override fun onError(code: Int, error: String?) = onError(error)
        override fun onProgress(status: Int, info: String?) {}
    }

    /**
     * Collects the text of every TextView under view, depth first; any other leaf view adds
     * nothing.
     */
    private fun texts(view: View): List<String> {
        return when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    companion object {
        /**
         * A fixed time in the past, set on the stored archive so that any later write would change
         * it.
         */
        private const val STORED_TIME = 1_000_000_000_000L
    }
}
