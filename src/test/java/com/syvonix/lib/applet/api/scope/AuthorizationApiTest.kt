/*
 * Checks that authorize asks the user once per scope and then remembers the answer. The first call
 * shows an AlertDialog and sends nothing until a button is clicked; a second call for the same
 * scope answers at once with the stored result and shows no dialog. answers() collects the
 * callback scripts sent to the service WebView during a block, so each helper returns the errMsg
 * values that one step produced. Each test launches a fresh applet in @Before after forgetting
 * stored applets.
 */
package com.syvonix.lib.applet.api.scope

import android.app.AlertDialog
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * An applet of the store stand-in, opened behind the licence check, calls `authorize` through its
 * service bridge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class AuthorizationApiTest {

    private val support = AppletTestSupport()

    /**
     * Set in openApplet before each test, so every test works on its own launched applet.
     */
    private lateinit var applet: AppletTestSupport.LaunchedApplet

    @Before
    fun openApplet() {
        support.forgetStoredApplets()
        applet = support.launchApplet("demo-applet")
    }

    @After
    fun closeApplet() = support.closeApplets()

    @Test
    fun allowedScopeIsAskedForOnce() {
        // The list is empty because the dialog is still open, so no callback has reached the
        // service yet.
        assertEquals(listOf<String>(), authorize("scope.camera"))
        assertEquals(listOf("authorize:ok"), answerDialog(AlertDialog.BUTTON_POSITIVE))

        assertEquals(listOf("authorize:ok"), authorize("scope.camera"))
        // Null because answerDialog reset the shadow; any new dialog from the second call would
        // show up here.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun deniedScopeFailsWithoutAskingAgain() {
        authorize("scope.record")
        assertEquals(listOf("authorize:fail auth deny"), answerDialog(AlertDialog.BUTTON_NEGATIVE))

        assertEquals(listOf("authorize:fail auth deny"), authorize("scope.record"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * The errMsg of each answer sent back to the service.
     */
    private fun answers(block: () -> Unit): List<String> {
        // The count is taken before the block, so only scripts the block adds are read.
        val before = applet.serviceScripts.size
        block()
        support.idle()
        // Only callback scripts count, and from each the first errMsg value is pulled by the
        // regex; a callback without errMsg makes find return null and the !! fails the test.
        return applet.serviceScripts.drop(before).filter { it.contains("invokeCallbackHandler") }
            .map { Regex("\"errMsg\":\"([^\"]*)\"").find(it)!!.groupValues[1] }
    }

    private fun authorize(scope: String) = answers {
        support.serviceBridge(applet.serviceWebView).invoke("authorize", "{\"scope\":\"$scope\"}", "1")
    }

    private fun answerDialog(button: Int) = answers {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        dialog.getButton(button).performClick()
        // The reset makes a later getLatestAlertDialog see only dialogs opened after this one.
        ShadowAlertDialog.reset()
    }
}
