package com.syvonix.lib.applet.api.appinfo

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * jssdkConfig, called through a page's H5 layer as its JS calls it, goes to the host over IPC.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class ApiRouterTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun aRefusedJssdkConfigAnswersTheIpcCodeAndMessage() {
        FinAppClient.appletHandler = null
        val applet = support.launchApplet("demo-applet")
        val layout = applet.currentPageView.htmlWebLayout

        layout.invoke("jssdkConfig", """{"url":"https://example.com/"}""", "7")

        val prefix = "javascript:FinChatJSBridge.invokeCallbackHandler(7,"
        val scripts = support.recording(layout.webView).scripts
        support.idleUntil { scripts.any { it.startsWith(prefix) } }
        val answer = JSONObject(scripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")"))
        assertTrue(answer.getString("errMsg").startsWith("jssdkConfig:fail, code=-1, message="))
    }
}
