/*
 * Exercises storage through both the async invoke and the sync service-bridge calls. The first
 * test checks that a value written one way reads back the other way, that getStorageInfo lists the
 * keys and the limit, and that a removed key is gone. The second checks that an oversized value is
 * refused and not stored.
 */
package com.syvonix.lib.applet.api.storagesync

import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The storage APIs, called through the service bridge as the applet's JS calls them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class StorageApiTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun storedValuesComeBackThroughBothForms() {
        val applet = support.launchApplet("demo-applet")
        val bridge = support.serviceBridge(applet.serviceWebView)
        // Storage is cleared first so getStorageInfo sees only the two keys set below.
        applet.invoke("clearStorage")

        assertEquals("""{"errMsg":"setStorage:ok"}""", applet.invoke("setStorage", """{"key":"name","data":"Ada"}"""))
        assertEquals("""{"errMsg":"setStorageSync:ok"}""", bridge.invoke("setStorageSync", """{"key":"age","data":36}"""))

        val sync = JSONObject(bridge.invoke("getStorageSync", """{"key":"name"}""")!!)
        assertEquals("getStorageSync:ok", sync.getString("errMsg"))
        assertEquals("Ada", sync.getString("data"))
        val async = JSONObject(applet.invoke("getStorage", """{"key":"age"}"""))
        // The number 36, written by the sync call, comes back from getStorage as the string "36"
        // with dataType "String".
        assertEquals("36", async.getString("data"))
        assertEquals("String", async.getString("dataType"))

        val info = JSONObject(applet.invoke("getStorageInfo"))
        // The keys are compared as a set, so their order in the answer does not matter.
        assertEquals(setOf("name", "age"), (0 until info.getJSONArray("keys").length()).map { info.getJSONArray("keys").getString(it) }.toSet())
        assertEquals(10240, info.getInt("limitSize"))

        // removeStorageSync answers with the value it removed, and the later getStorage then fails
        // as not found.
        assertEquals("Ada", JSONObject(bridge.invoke("removeStorageSync", """{"key":"name"}""")!!).getString("data"))
        assertEquals("""{"errMsg":"getStorage:fail data not found"}""", applet.invoke("getStorage", """{"key":"name"}"""))
    }

    @Test
    fun aValueOverOneMegabyteIsRefused() {
        val applet = support.launchApplet("demo-applet")
        val bridge = support.serviceBridge(applet.serviceWebView)
        // The data is 512 × 1024 = 524,288 characters, which the test expects the per-key limit
        // named in the error message to refuse.
        val big = JSONObject().put("key", "big").put("data", "x".repeat(512 * 1024)).toString()

        assertEquals("setStorageSync:fail 单个key允许存储的最大数据长度为 1MB", JSONObject(bridge.invoke("setStorageSync", big)!!).getString("errMsg"))
        // The refused value was not stored, so reading the key fails.
        assertEquals("getStorageSync:fail data not found", JSONObject(bridge.invoke("getStorageSync", """{"key":"big"}""")!!).getString("errMsg"))
    }
}
