/*
 * Registers a callback on the current page under an event name, then sends invokeNativeViewTask
 * through the service bridge. The test checks that a task whose event name has a registered
 * handler reaches it with its data and answers ok, and that a task with an unregistered event name
 * answers fail.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.interfaces.ICallback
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
import android.content.Intent

/**
 * The service hands a task to a native view's handler on the current page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class NativeViewTaskTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun invokeNativeViewTaskReachesTheRegisteredHandler() {
        val applet = support.launchApplet("demo-applet")
        val received = mutableListOf<JSONObject?>()
        // Only onSuccess records anything; the other callback methods are left empty.
        applet.currentPageView.registerNativeCallback("zoom", object : ICallback {
            override fun onSuccess(result: JSONObject?) { received.add(result) }
            override fun onFail() {}
            override fun onFail(result: JSONObject?) {}
            override fun onCancel() {}
            override fun onCancel(result: JSONObject?) {}
            override fun startActivity(intent: Intent) {}
            override fun startActivityForResult(intent: Intent, requestCode: Int) {}
        })

        assertEquals("""{"errMsg":"invokeNativeViewTask:ok"}""",
            applet.invoke("invokeNativeViewTask", """{"viewId":"map1","eventName":"zoom","data":{"level":3}}"""))
        // The task's data object is what the handler receives as its result.
        assertEquals(3, received.single()!!.getInt("level"))
        // Same viewId, but no handler is registered for "other", so the call fails.
        assertEquals("""{"errMsg":"invokeNativeViewTask:fail"}""",
            applet.invoke("invokeNativeViewTask", """{"viewId":"map1","eventName":"other"}"""))
    }
}
