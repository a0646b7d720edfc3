package com.syvonix.lib.applet.api.scope

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.filestore.AppletManager
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import com.syvonix.lib.applet.service.view.ServiceWebView
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog

/**
 * An applet of the store stand-in, opened behind the licence check, calls `authorize` through its
 * service bridge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class AuthorizationApiTest {

    private lateinit var controller: ActivityController<FinAppHomeActivity>

    private lateinit var serviceWebView: ServiceWebView

    @Before
    fun openApplet() {
        val app = RuntimeEnvironment.getApplication()
        AppletManager.getOrCreate(app).appletStore.clearAll()
        val apiServer = StoreServer.shared.apiServer
        val storeConfig = FinStoreConfig("sdkKey", "sdkSecret", apiServer, apiServer, "", "fingerprint", "MD5")
        val finAppInfo = FinAppInfo().apply {
            appId = "demo-applet"
            appType = "release"
            finStoreConfig = storeConfig
        }
        val intent = Intent(app, FinAppHomeActivity::class.java)
            .putExtra("finAppConfig", Gson().toJson(FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build()))
            .putExtra("finAppInfo", Gson().toJson(finAppInfo))
        controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            val webView = findServiceWebView(controller.get().window.decorView)
            if (webView != null && recording(webView).loadedUrls.any { it.endsWith("/service.html") }) {
                serviceWebView = webView
                return
            }
        }
        error("the service page did not load")
    }

    @After
    fun closeApplet() {
        controller.get().finish()
        controller.pause().stop().destroy()
    }

    @Test
    fun allowedScopeIsAskedForOnce() {
        assertEquals(listOf<String>(), authorize("scope.camera"))
        assertEquals(listOf("authorize:ok"), answerDialog(AlertDialog.BUTTON_POSITIVE))

        assertEquals(listOf("authorize:ok"), authorize("scope.camera"))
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
        val scripts = recording(serviceWebView).scripts
        val before = scripts.size
        block()
        idle()
        return scripts.drop(before).filter { it.contains("invokeCallbackHandler") }
            .map { Regex("\"errMsg\":\"([^\"]*)\"").find(it)!!.groupValues[1] }
    }

    private fun authorize(scope: String) = answers {
        shadowOf(serviceWebView).getJavascriptInterface(ServiceWebView.JS_INTERFACE_NAME).let { it as IBridge }
            .invoke("authorize", "{\"scope\":\"$scope\"}", "1")
    }

    private fun answerDialog(button: Int) = answers {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        dialog.getButton(button).performClick()
        ShadowAlertDialog.reset()
    }

    private fun idle() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun recording(webView: ServiceWebView): RecordingWebViewShadow = Shadow.extract(webView)

    private fun findServiceWebView(view: View): ServiceWebView? = when (view) {
        is ServiceWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findServiceWebView(view.getChildAt(it)) }
        else -> null
    }
}
