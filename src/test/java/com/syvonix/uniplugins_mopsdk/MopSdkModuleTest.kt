/*
 * These tests drive MopSdkModule by reflection, the way the uni-app host does: each call finds a
 * public method by name, checks that it carries @UniJSMethod, and invokes it with fastjson options
 * and recording callbacks. A new Robolectric activity and module are built before each test. The
 * SDK's resulting config and handlers are then read from FinAppClient rather than from the module.
 * The tests cover three paths: an invalid app key makes openApplet fail, a bad colour makes
 * initialize fail, and a more-menu item registered from JS is tapped and then completed through
 * onSuccess.
 */
package com.syvonix.uniplugins_mopsdk

import android.app.Activity
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuView
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.stubs.store.StoreServer
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The uni-app page's JS calls the plugin module as the uni-app host does: its @UniJSMethod methods
 * with JSON options and JS functions.
 */
@RunWith(RobolectricTestRunner::class)
class MopSdkModuleTest {

    /**
     * One address feeds initialize, openApplet and the finStoreConfigs check, so that check ties
     * the options to the stored config.
     */
    private val apiServer = StoreServer.shared.apiServer

    private lateinit var page: Activity

    private lateinit var module: MopSdkModule

    @Before
    fun createModule() {
        // setup() takes the activity through create, start and resume; shadowOf(page) later
        // reports the activity the SDK starts from it.
        page = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Filling mUniSDKInstance as the host does gives the module this activity as its page
        // context.
        module = MopSdkModule().apply { mUniSDKInstance = UniSDKInstance(page) }
    }

    @Test
    fun initializeThenOpenAppletAnswersTheLicenceRefusal() {
        val initialized = JsFunction()
        val initFailed = JsFunction()
        callJs(
            "initialize", options(
                """{"apiServer":"$apiServer","sdkKey":"stand-in-key","sdkSecret":"stand-in-secret","sdkFingerprint":"stand-in",
                "encryptionType":"MD5","userId":"host-user","uiConfig":{"hideTechSupport":true,"capsuleConfig":{"capsuleBgLightColor":"33000000"}}}"""
            ), initialized, initFailed
        )
        // Success is exactly one callback invocation with null data.
        assertEquals(listOf<Any?>(null), initialized.answers)
        assertTrue(initFailed.answers.isEmpty())
        // The options become FinAppClient's config: one store config, CustomLoadingPage as the
        // loading layout although no option names it, and the string "33000000" read as hex digits
        // to 0x33000000.
        val config = FinAppClient.finAppConfig!!
        assertEquals(apiServer, config.finStoreConfigs.single().apiServer)
        assertEquals(CustomLoadingPage::class.java.name, config.uiConfig.loadingLayoutCls)
        assertEquals(0x33000000, config.uiConfig.capsuleConfig.capsuleBgLightColor)

        val opened = JsFunction()
        val failed = JsFunction()
        // openApplet takes three callbacks; the third is not checked here.
        callJs("openApplet", options("""{"apiServer":"$apiServer","appId":"demo-applet"}"""), opened, failed, JsFunction())

        val message = page.getString(R.string.fin_applet_app_key_is_invalid)
        // The refusal is a JSONObject with numeric code -1 and the resource text as its message.
        val answer = failed.answers.single() as JSONObject
        assertEquals(-1, answer.getIntValue("code"))
        assertEquals(message, answer.getString("message"))
        assertTrue(opened.answers.isEmpty())
        // Besides the callback, the SDK starts FinAppHomeActivity carrying an Error under "error"
        // with the same message.
        val failurePage = shadowOf(page).nextStartedActivity
        assertEquals(FinAppHomeActivity::class.java.name, failurePage.component!!.className)
        assertEquals(message, failurePage.getParcelableExtra<Error>("error")!!.message)
    }

    @Test
    fun badInitializeOptionsFailOnceWithoutStartingTheSdk() {
        val initialized = JsFunction()
        val initFailed = JsFunction()
        callJs("initialize", options("""{"apiServer":"$apiServer","uiConfig":{"navHomeConfig":{"bgLightColor":"not a colour"}}}"""), initialized, initFailed)

        // Here the failure code is the string "fail", not a number as in openApplet's answer.
        assertEquals("fail", (initFailed.answers.single() as JSONObject).getString("code"))
        assertTrue(initialized.answers.isEmpty())
    }

    @Test
    @Config(shadows = [RecordingWebViewShadow::class])
    fun moreMenuItemsSetFromJsShowAndATapReachesJsWhoseOnSuccessCompletesIt() {
        val support = AppletTestSupport()
        support.forgetStoredApplets()
        callJs("initialize", options("""{"apiServer":"$apiServer","sdkKey":"stand-in-key","sdkSecret":"stand-in-secret"}"""), JsFunction(), JsFunction())
        // Items and the click callback are registered before the applet launches; the tap later
        // finds the item by its title in the MoreMenuView.
        callJs("setRegisteredMoreMenuItems", JSONArray.parseArray("""[{"id":"scan","title":"Scan with host"}]"""))
        val clicked = JsFunction()
        callJs("setRegisteredMoreMenuItemClicked", clicked)
        callJs("setGrayAppletVersionConfigs", JSONArray.parseArray("""[{"key":"phoneModels","value":"stand-in"}]"""))
        // The gray configs given from JS come back from the applet handler for demo-applet as
        // key/value pairs.
        assertEquals(listOf(GrayAppletVersionConfig("phoneModels", "stand-in")), FinAppClient.appletHandler!!.getGrayAppletVersionConfigs("demo-applet"))

        // The finally block closes the applets even when a view lookup throws, so no applet stays
        // open past this test.
        try {
            val applet = support.launchApplet("demo-applet")
            applet.domContentLoaded(applet.currentPageView)
            support.textView(applet.activity.finAppletContainer.capsuleView, "More").performClick()
            val menu = support.findView(applet.pageManager.currentPage()!!, MoreMenuView::class.java)!!
            support.textView(menu, "Scan with host").performClick()
        } finally {
            support.closeApplets()
        }

        // single() also proves the tap reached JS exactly once.
        val tap = clicked.answers.single() as JSONObject
        assertEquals("scan", tap.getString("menuItemId"))
        // callbackMap is static, hence get(null); the tap's key indexes an entry that stays
        // pending until JS answers.
        val pending = MopSdkModule::class.java.getDeclaredField("callbackMap").apply { isAccessible = true }.get(null) as Map<*, *>
        assertNotNull(pending[tap.getString("key")])
        // onSuccess with that key completes the tap and removes its entry.
        callJs("onSuccess", tap.getString("key"), JSONObject())
        assertNull(pending[tap.getString("key")])
    }

    private fun options(json: String): JSONObject = JSONObject.parseObject(json)

    /**
     * The host calls only the methods marked for JS.
     */
    private fun callJs(name: String, vararg args: Any) {
        // single() fails the test when no public method, or more than one overload, has this name.
        val method = MopSdkModule::class.java.methods.single { it.name == name }
        // A method that exists but is not marked for JS fails here, as the host would not call it.
        assertNotNull(method.getAnnotation(UniJSMethod::class.java))
        // A wrong argument count throws IllegalArgumentException, and an exception thrown by the
        // method itself arrives wrapped in InvocationTargetException.
        method.invoke(module, *args)
    }

    /**
     * Both invoke paths append to one list, so tests see each answer in order but not whether it
     * kept the callback alive.
     */
    private class JsFunction : UniJSCallback {
        val answers = mutableListOf<Any?>()

        override fun invoke(data: Any?) {
            answers += data
        }

        override fun invokeAndKeepAlive(data: Any?) {
            answers += data
        }
    }
}
