/*
 * Registers a host API with FinAppClient's extension manager and calls it from a launched applet.
 * The call is made once with no white list and once with a white list for that applet that leaves
 * the API out. The white list is set on the shared client, so it is cleared after each test.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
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

/**
 * The host's own APIs, registered with the SDK, answer the applet's JS.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class ExtensionApiTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() {
        support.closeApplets()
        // Clearing the list with null after each test keeps a test's white list from carrying into
        // later tests.
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList("demo-applet", null)
    }

    /**
     * Answers its one API name with success, "hello " plus the name param. With no name,
     * org.json's optString gives an empty string.
     */
    private class HostGreeting(context: Context) : BaseApi(context) {

        override fun apis() = arrayOf("hostGreeting")

        override fun invoke(event: String, param: JSONObject, callback: ICallback) {
            callback.onSuccess(JSONObject().put("greeting", "hello " + param.optString("name")))
        }
    }

    @Test
    fun hostApiAnswersTheAppletUnlessItsWhiteListLeavesItOut() {
        // Registered before launch, so the applet that opens next can call it.
        FinAppClient.extensionApiManager.registerApi(HostGreeting(support.app))

        val applet = support.launchApplet("demo-applet")
        assertEquals("hello applet", JSONObject(applet.invoke("hostGreeting", """{"name":"applet"}""")).getString("greeting"))
        // The applet is closed before the white list changes, and the list takes effect on the
        // next launch.
        support.closeApplets()

        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList("demo-applet", listOf("otherApi"))
        // A white list for demo-applet that holds only "otherApi" turns the same call into a fail
        // answer.
        assertEquals("""{"errMsg":"hostGreeting:fail"}""", support.launchApplet("demo-applet").invoke("hostGreeting"))
    }
}
