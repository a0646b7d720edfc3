/*
 * Each test launches the applet and calls HtmlWebLayout.invoke the way the page's JS would, with
 * an event name, JSON params and a callback id. It then reads the answer back from the scripts the
 * recording web view shadow captured. An answer is the script beginning
 * "javascript:FinChatJSBridge.invokeCallbackHandler(<id>," with its JSON text between that prefix
 * and the closing parenthesis. Because answers can arrive later, every read waits with idleUntil
 * until the script appears.
 */
package com.syvonix.lib.applet.api.appinfo

import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.json.JSONObject
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The web APIs of a page's H5 layer, called as its JS calls them: jssdkConfig goes to the host over
 * IPC, invokeMiniProgramAPI reaches the applet's pages.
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
        // With no applet handler on the client, the test expects jssdkConfig to fail with IPC code
        // -1.
        FinAppClient.appletHandler = null
        val applet = support.launchApplet("demo-applet")
        val layout = applet.currentPageView.htmlWebLayout

        layout.invoke("jssdkConfig", """{"url":"https://example.com/"}""", "7")

        val prefix = "javascript:FinChatJSBridge.invokeCallbackHandler(7,"
        val scripts = support.recording(layout.webView).scripts
        // The answer comes back asynchronously, so the test waits until a script with this
        // callback's prefix has been recorded.
        support.idleUntil { scripts.any { it.startsWith(prefix) } }
        val answer = JSONObject(scripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")"))
        assertTrue(answer.getString("errMsg").startsWith("jssdkConfig:fail, code=-1, message="))
    }

    @Test
    fun anH5PageNavigatesTheAppletAndSetsTheTitleOfThePageShown() {
        val applet = support.launchApplet("demo-applet")
        val layout = applet.currentPageView.htmlWebLayout
        // On the first page there is nothing to go back to.
        assertFalse(invokeMiniProgramApi(layout, "canNavigateBack", "{}").getBoolean("canNavigateBack"))

        invokeMiniProgramApi(layout, "navigateTo", """{"url":"/pages/detail/detail?id=7"}""")
        // The path "/pages/detail/detail?id=7" is stored without its leading slash and with
        // ".html" put before the query.
        assertEquals("pages/detail/detail.html?id=7", applet.currentPageView.path)
        assertTrue(invokeMiniProgramApi(layout, "canNavigateBack", "{}").getBoolean("canNavigateBack"))

        invokeMiniProgramApi(layout, "setNavigationBarTitle", """{"title":"From H5"}""")
        val bar = support.findView(applet.pageManager.currentPage()!!, NavigationBar::class.java)!!
        assertTrue(support.findViews(bar, TextView::class.java).any { it.text == "From H5" })
    }

    @Test
    fun theIllegalDomainPageGetsTheAppletAndTheUrlItRefused() {
        val applet = support.launchApplet("demo-applet")
        val layout = applet.currentPageView.htmlWebLayout
        // Loads a domain outside the allowed list; the next call should report both the applet and
        // this refused URL.
        layout.loadUrl("https://not-allowed.example/a")

        val answer = h5Invoke(layout, "getNonBusinessDomainHtmlParams", "{}")
        assertEquals(applet.activity.mFinAppInfo.appTitle, answer.getString("appName"))
        assertEquals("https://not-allowed.example/a", answer.getString("url"))
    }

    /**
     * arg is inserted into the JSON text as it is, so it must itself be valid JSON text.
     */
    private fun invokeMiniProgramApi(layout: HtmlWebLayout, name: String, arg: String): JSONObject =
        h5Invoke(layout, "invokeMiniProgramAPI", """{"name":"$name","arg":$arg}""")

    private fun h5Invoke(layout: HtmlWebLayout, event: String, params: String): JSONObject {
        // Ids start at 100 and rise by one for each call, so each answer's prefix stays unique;
        // they also cannot clash with the fixed id 7 used above.
        val callbackId = nextCallbackId++
        layout.invoke(event, params, "$callbackId")
        val prefix = "javascript:FinChatJSBridge.invokeCallbackHandler($callbackId,"
        val scripts = support.recording(layout.webView).scripts
        support.idleUntil { scripts.any { it.startsWith(prefix) } }
        return JSONObject(scripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")"))
    }

    private var nextCallbackId = 100
}
