/*
 * Checks that events a launched applet reports end up as JSON records in the API store of its
 * store's server. setUp initialises FinAppClient with the single test store config and clears the
 * stored applets. Each test then launches demo-applet and drives either the service bridge or
 * CrashHandler. It idles the main looper so that work finishes, then reads the records back
 * through events(). The activities each test opens are closed after it.
 */
package com.syvonix.lib.applet.crash

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What the applet reports is kept in the event store of its server, in the main process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class ReportingTest {

    private val support = AppletTestSupport()

    @Before
    fun setUp() {
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(support.storeConfig)).build()
        // The callback ignores every result, so a failed init shows up only later, when the launch
        // or the store lookup fails.
        FinAppClient.init(support.app, config, object : FinCallback<Any?> {
            override fun onSuccess(result: Any?) {}
            override fun onError(code: Int, error: String?) {}
            override fun onProgress(status: Int, info: String?) {}
        })
        support.forgetStoredApplets()
    }

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun reportApmMonitorKeepsTheEvent() {
        val applet = support.launchApplet("demo-applet")

        // Callback id "0" is never awaited; the test checks only the record the call leaves in the
        // store.
        support.serviceBridge(applet.serviceWebView).invoke(
            "reportApmMonitor", """{"eventType":"custom","eventName":"render","timestamp":1700000000000,"payload":{"cost":12}}""", "0"
        )
        support.idle()
        val event = events("apmMonitor").single()
        assertEquals("demo-applet", event.getString("appId"))
        assertEquals("render", event.getString("eventName"))
        // The event's timestamp is stored under the key time, and the payload object is kept as
        // its compact JSON text.
        assertEquals(1700000000000, event.getLong("time"))
        assertEquals("""{"cost":12}""", event.getString("payload"))
    }

    @Test
    fun crashHandlerRecordsOnlyCrashesThroughTheSdk() {
        support.launchApplet("demo-applet")
        // This exception's only stack frame is java.lang.Thread.run, and the test expects it to
        // leave no sandboxCrash record.
        val other = IllegalStateException("elsewhere").apply {
            stackTrace = arrayOf(StackTraceElement("java.lang.Thread", "run", "Thread.java", 1))
        }

        CrashHandler.uncaughtException(Thread.currentThread(), other)
        // This exception keeps the stack it was built with, which includes this test's frames in
        // com.syvonix.lib.applet.crash; single() below fails if both exceptions or neither were
        // recorded.
        CrashHandler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        support.idle()
        val crash = events("sandboxCrash").single()
        assertTrue(crash.getString("desc").startsWith("java.lang.IllegalStateException: boom"))
    }

    /**
     * readAll may give null, which counts as no events; each record's data text is parsed as JSON
     * and kept when its event field equals name.
     */
    private fun events(name: String): List<JSONObject> {
        val store = AppletManager.getOrCreate(support.app).getApiStore(support.storeConfig.apiServer)
        return store.readAll().orEmpty().map { JSONObject(it.data) }.filter { it.getString("event") == name }
    }
}
