/*
 * Shows a native textarea through the page bridge, types into it, and checks the scripts sent to
 * the page WebView and the events sent to the service. Script counts are taken before the bridge
 * call, so only scripts from this test's steps are read. The page gets the callback once, then
 * custom_event_setKeyboardValue for the empty value at layout and again for the typed text.
 */
package com.syvonix.lib.applet.bridge.input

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
 * The page's JS shows a native textarea through its bridge; what is typed into it reaches the
 * page's and the service's JS.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class TextAreaEditorTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun typedTextReachesTheAppletsJs() {
        val applet = support.launchApplet("demo-applet")
        val page = applet.currentPageView
        // The page is marked loaded before its bridge is called.
        applet.domContentLoaded(page)
        val pageScripts = support.recording(page.pageWebView).scripts
        val from = pageScripts.size
        val serviceFrom = applet.serviceScripts.size

        support.pageBridge(page).invoke("textarea_showKeyboard", """{"inputId":7,"data":"d1"}""", "41")
        support.idle()
        // Callback 41 is the id passed to invoke, and it is answered exactly once with the
        // inputId.
        assertEquals(1, pageScripts.drop(from).count { it == """javascript:FinChatJSBridge.invokeCallbackHandler(41,{"inputId":7})""" })
        // Appending to the EditorInput stands in for typing.
        support.findView(page, EditorInput::class.java)!!.append("hi")
        support.idle()

        val prefix = "javascript:FinChatJSBridge.subscribeHandler('custom_event_setKeyboardValue',"
        // Each event script is the prefix, a JSON object and a closing ")", so stripping both
        // leaves the event's JSON argument.
        val pageValues = pageScripts.drop(from).filter { it.startsWith(prefix) }.map { JSONObject(it.removePrefix(prefix).removeSuffix(")")) }
        // The value when the textarea is laid out, before any text, then the typed one.
        assertEquals(listOf("", "hi"), pageValues.map { it.getString("value") })
        assertEquals(listOf(7L, 7L), pageValues.map { it.getLong("inputId") })
        // The data "d1" given at show comes back with the typed value.
        assertEquals("d1", pageValues.last().getString("data"))
        // The service receives the same two values, counted from serviceFrom on.
        assertEquals(listOf("", "hi"), applet.serviceEvents("custom_event_setKeyboardValue", serviceFrom).map { JSONObject(it).getString("value") })
    }
}
