/*
 * Checks two debug APIs. setEnableDebug, called from the service bridge, stores the applet's debug
 * flag in AppletDebugSettings, shows a toast and later finishes the applet's activity.
 * initVConsole shows the console button when the flag was stored before launch.
 */
package com.syvonix.lib.applet.api.debug

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import com.syvonix.lib.applet.modules.debug.AppletDebugSettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The debug APIs, called through the service bridge as the applet's JS calls them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class DebugApisTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun setEnableDebugSavesTheSettingAndClosesTheApplet() {
        val applet = support.launchApplet("demo-applet")

        support.serviceBridge(applet.serviceWebView).invoke("setEnableDebug", """{"enableDebug":true}""", "0")
        support.idle()
        // The setting is read back through a fresh AppletDebugSettings, so the flag must have been
        // persisted and not only held in memory.
        assertTrue(AppletDebugSettings(support.app, "demo-applet").isEnabled())
        assertEquals(support.app.getString(R.string.fin_applet_debug_mode, "启用"), ShadowToast.getTextOfLatestToast())
        // The activity closes after the toast, so the looper is run forward before isFinishing is
        // checked.
        support.idleFor(1500)
        assertTrue(applet.activity.isFinishing)
    }

    @Test
    fun initVConsoleShowsTheConsoleButtonInDebugMode() {
        // The flag is stored before launch so the applet starts in debug mode, which the console
        // button depends on.
        AppletDebugSettings(support.app, "demo-applet").setEnabled(true)
        val applet = support.launchApplet("demo-applet")

        assertEquals("initVConsole:ok", JSONObject(applet.invoke("initVConsole")).getString("errMsg"))
        assertEquals(View.VISIBLE, applet.activity.finAppletContainer.vConsoleManager.getView().visibility)
    }
}
