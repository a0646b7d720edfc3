/*
 * Tests the host-facing FinAppClient API against StoreServer: starting applets, which here end at
 * the licence refusal, a server mismatch or the SDK check; searching; parsing QR codes; opening
 * URLs through allowed schemes; closing a running applet; and listing and clearing used applets.
 * Each test re-inits FinAppClient with one store config for the server's URL and user "host-user",
 * then builds a host Activity. Recorder turns FinCallback calls into state the tests poll, and its
 * await runs the main looper because store answers arrive there. A failed start is checked through
 * the FinAppHomeActivity intent it launches, which carries an Error extra.
 */
package com.syvonix.lib.applet.client

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AidlApiReceiver
import com.syvonix.lib.applet.ipc.AppletProcessInfo
import com.syvonix.lib.applet.main.AppletManager as AppletRuntime
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.stubs.store.StoreServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host app's calls, against the store stand-in: its licence refusal, search, QR codes and the
 * records of running and used applets.
 */
@RunWith(RobolectricTestRunner::class)
class FinAppClientTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The store's URL, used as both server URLs in config() and in the requests.
     */
    private val apiServer = StoreServer.shared.apiServer
    private lateinit var host: Activity

    @Before
    fun setUp() {
        // init asserts that its callback ran before it returned.
        init(config())
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun startEndsOnTheFailurePageWithTheLicenceError() {
        val callback = Recorder<String>()
        FinAppClient.appletApiManager.startApplet(host, IFinAppletRequest.fromAppId(apiServer, "demo-applet"), callback)

        val message = app.getString(R.string.fin_applet_app_key_is_invalid)
        // The error code is -1 and the message is the licence one; the failure page is opened as
        // well.
        assertEquals(-1 to message, callback.error)
        assertFailurePage(message)
    }

    @Test
    fun startFromAServerNotConfiguredFailsBeforeTheLicence() {
        val callback = Recorder<String>()
        // A server URL that matches no configured store gets the mismatch message, not the licence
        // one.
        FinAppClient.appletApiManager.startApplet(host, IFinAppletRequest.fromAppId("http://elsewhere.test", "demo-applet"), callback)

        val message = app.getString(R.string.fin_applet_applet_api_server_mismatched_message)
        assertEquals(-1 to message, callback.error)
        assertFailurePage(message)
    }

    @Test
    fun tooOldAndroidOnlyCallsBack() {
        // A minimum of 99 is above any SDK Robolectric runs, so the check fails; only the callback
        // hears of it and no activity starts.
        init(config { setMinAndroidSdkVersion(99) })
        val callback = Recorder<String>()
        FinAppClient.appletApiManager.startApplet(host, IFinAppletRequest.fromAppId(apiServer, "demo-applet"), callback)

        assertEquals(-1 to app.getString(R.string.fin_applet_min_sdk_version_error), callback.error)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun qrCodeStartNeedsACodeOfAConfiguredStore() {
        val foreign = Recorder<String>()
        // A code whose host is not a configured server is refused as mismatched.
        FinAppClient.appletApiManager.startApplet(host, IFinAppletRequest.fromQrCode("https://elsewhere.test/x?info=abc"), foreign)
        assertEquals(-1 to app.getString(R.string.fin_applet_applet_api_server_mismatched_message), foreign.error)

        val withoutInfo = Recorder<String>()
        // A code from the store's URL without the info parameter is invalid.
        FinAppClient.appletApiManager.startApplet(host, IFinAppletRequest.fromQrCode("$apiServer/qrcode"), withoutInfo)
        assertEquals(-1 to app.getString(R.string.fin_applet_qrcode_is_invalid), withoutInfo.error)
        // nextStartedActivity pops intents in order, so null here means neither refused code
        // started an activity.
        assertNull(shadowOf(app).nextStartedActivity)

        val ofStore = Recorder<String>()
        FinAppClient.appletApiManager.startApplet(host, IFinAppletRequest.fromQrCode("$apiServer/qrcode?info=abc"), ofStore)
        // With info the start reaches the store, which refuses the licence and opens the failure
        // page.
        assertFailurePage(app.getString(R.string.fin_applet_app_key_is_invalid))
    }

    @Test
    fun searchFindsTheStoreAppletsMatchingTheText() {
        val found = Recorder<SearchAppletResponse>()
        FinAppClient.appletApiManager.searchApplet(SearchAppletRequest(apiServer, "demo"), found)
        // awaitResult waits for the async search and fails if it reported an error.
        assertEquals(listOf("demo-applet"), found.awaitResult().list!!.map { it.appId })

        val none = Recorder<SearchAppletResponse>()
        FinAppClient.appletApiManager.searchApplet(SearchAppletRequest(apiServer, "no such applet"), none)
        assertEquals(0, none.awaitResult().list!!.size)
    }

    @Test
    fun wechatQrCodeGivesItsAppletOrAnError() {
        val known = Recorder<ParsedAppletInfo>()
        // A known code yields its appId and page path.
        FinAppClient.finAppManager!!.parseAppletInfoFromWXQrCode(
            "https://store.stand-in.test/qrcode/demo-applet", apiServer, known.simple()
        )
        val info = known.awaitResult()
        assertEquals("demo-applet", info.appId)
        assertEquals("pages/detail/detail", info.path)

        val unknown = Recorder<ParsedAppletInfo>()
        FinAppClient.finAppManager!!.parseAppletInfoFromWXQrCode("https://store.stand-in.test/qrcode/none", apiServer, unknown.simple())
        unknown.await()
        // An unknown code reports an error instead of a result.
        assertNotNull(unknown.error)
    }

    /**
     * Behind the licence check, as FinAppManager goes on after a passed check: the schemes the
     * start gives let the applet open their URLs.
     */
    @Test
    fun schemesOfTheStartLetTheAppletOpenTheirUrls() {
        // startApp is called on the store directly, so no licence check runs; the last array lists
        // the schemes the applet may open.
        FinStores(app, config()).getStore(apiServer)!!
            .startApp(host, "demo-applet", "release", null, null, null, null, false, false, arrayOf("hostapp:"))
        // The applet activity is built from the intent the start sent.
        val applet = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        try {
            AppletRuntime.AppConfigManager.getDomainChecker().openUrl(applet.get(), "hostapp://orders/1")

            val opened = shadowOf(applet.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("hostapp://orders/1", opened.dataString)
        } finally {
            // Closed once loaded, so no answer of its load comes after the test.
            val loader = applet.get().finAppletContainer.appletHost.loader
            val end = System.currentTimeMillis() + 60_000
            // Polls every 20 ms, for at most 60 s, while running the looper, until the loader
            // reaches ServiceLoadingState or FailureDialog.
            while (loader.getState().name !in setOf("ServiceLoadingState", "FailureDialog") && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            applet.get().finish()
            // Drives the activity through its lifecycle to destroy.
            applet.pause().stop().destroy()
        }
    }

    @Test
    fun runningAppletIsClosedByItsHost() {
        val events = mutableListOf<String>()
        // The recorder captures lifecycle events so the create and destroy of the closed applet
        // can be checked.
        FinAppClient.appletApiManager.setAppletLifecycleCallback(LifecycleRecorder(events))
        // The applet's activity, as its process knows it
        val applet = Robolectric.buildActivity(Activity::class.java).setup().get()
        FinAppProcessClient.setAppletProcessActivity(applet)
        // Reports the applet as created with this process's pid and the activity's task id, which
        // makes it the current applet.
        AidlApiReceiver.onAppCreate(
            AppletProcessInfo(Process.myPid(), applet.taskId, null, "demo-applet", "release", "1.0.0", "", "", "1.0.0", true)
        )
        assertEquals("demo-applet", FinAppClient.appletApiManager.getCurrentAppletId())

        // closeApplet finishes the registered activity and reports destroy to the lifecycle
        // callback.
        FinAppClient.appletApiManager.closeApplet("demo-applet")

        assertTrue(applet.isFinishing)
        assertNotEquals("demo-applet", FinAppClient.appletApiManager.getCurrentAppletId())
        assertEquals(listOf("create demo-applet", "destroy demo-applet"), events)
        // Cleared so later tests do not see this activity.
        FinAppProcessClient.setAppletProcessActivity(null)
    }

    @Test
    fun usedAppletsAreTheUsersAndClearRemovesThem() {
        val stores = AppletManager.getOrCreate(app, false)
        val applet = FinApplet().apply {
            id = "demo-applet"
            finStoreName = FinStoreConfig.storeNameOf(apiServer)
            frameworkVersion = "1.0.0"
            numberUsed = 2
        }
        stores.appletStore.save(applet)
        // Usage is recorded for "host-user", the user in config(), so getUsedApplets returns this
        // applet.
        stores.usedAppletStore.recordUsage(applet, "host-user")
        // A source directory is created so that clearing has files on disk to remove.
        val sourceDir = StorageUtil.getMiniAppSourceDir(app, applet.finStoreName, "1.0.0", "demo-applet").apply { mkdirs() }

        assertEquals(listOf("demo-applet"), FinAppClient.appletApiManager.getUsedApplets().map { it.id })

        FinAppClient.appletApiManager.clearApplets()

        assertEquals(emptyList<FinApplet>(), FinAppClient.appletApiManager.getUsedApplets())
        assertTrue(stores.appletStore.loadAll().isNullOrEmpty())
        // Clearing deletes the applet's source directory and the whole applet directory.
        assertTrue(!sourceDir.exists() && !File(StorageUtil.getAppletDir(app)).exists())
    }

    private fun assertFailurePage(message: String) {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(FinAppHomeActivity::class.java.name, started.component!!.className)
        // The failure page receives the Error as a parcelable under "error".
        assertEquals(message, started.getParcelableExtra<Error>("error")!!.message)
    }

    private fun config(more: FinAppConfig.Builder.() -> Unit = {}): FinAppConfig {
        val store = FinStoreConfig("stand-in-key", "stand-in-secret", apiServer, apiServer, "", "stand-in", "MD5")
        return FinAppConfig.Builder().setFinStoreConfigs(listOf(store)).setUserId("host-user").apply(more).build()
    }

    private fun init(config: FinAppConfig) {
        val callback = Recorder<Any?>()
        FinAppClient.init(app, config, callback)
        // done is checked right after init, so init must call back synchronously.
        assertTrue(callback.done)
    }

    /**
     * Records the single outcome of a callback; done turns true on success or error.
     */
    private class Recorder<T> : FinCallback<T> {
        var done = false
        var result: T? = null
        /**
         * Error code and message are kept as one pair, so the tests compare both at once.
         */
        var error: Pair<Int, String?>? = null

        override fun onSuccess(result: T) {
            this.result = result
            done = true
        }

        override fun onError(code: Int, error: String?) {
            this.error = code to error
            done = true
        }

        override fun onProgress(status: Int, info: String?) {}

        /**
         * Adapts this recorder to FinSimpleCallback by forwarding both outcomes to it.
         */
        fun simple() = object : FinSimpleCallback<T>() {
            override fun onSuccess(result: T) = this@Recorder.onSuccess(result)
            override fun onError(code: Int, error: String?) = this@Recorder.onError(code, error)
        }

        /**
         * Store answers arrive on the main looper.
         */
        fun await() {
            // Gives up after 60 s; the asserts that follow then fail on the missing result.
            val end = System.currentTimeMillis() + 60_000
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        fun awaitResult(): T {
            await()
            assertNull(error)
            // A null success result also fails here, through the !!.
            return result!!
        }
    }

    /**
     * Appends "<event> <appId>" for each callback, in call order, so a test can compare the
     * sequence.
     */
    private class LifecycleRecorder(private val events: MutableList<String>) : IAppletLifecycleCallback {
        override fun onInitComplete(appId: String) { events += "initComplete $appId" }
        override fun onFailure(appId: String, code: String?) { events += "failure $appId" }
        override fun onCreate(appId: String) { events += "create $appId" }
        override fun onStart(appId: String) { events += "start $appId" }
        override fun onResume(appId: String) { events += "resume $appId" }
        override fun onPause(appId: String) { events += "pause $appId" }
        override fun onStop(appId: String) { events += "stop $appId" }
        override fun onDestroy(appId: String) { events += "destroy $appId" }
    }
}
