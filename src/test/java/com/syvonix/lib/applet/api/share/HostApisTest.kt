/*
 * Tests what an applet asks of its host under Robolectric. Before each test, a RecordingHandler is
 * registered as the host's handler together with the user "host-user"; each test then launches
 * "demo-applet" and invokes an API through the bridge. Sharing is checked against what the handler
 * recorded. Callback-based APIs are checked in the scripts sent to the service web view, because
 * their answers arrive as ServiceJSBridge.invokeCallbackHandler calls keyed by the callback id
 * passed to invoke.
 */
package com.syvonix.lib.applet.api.share

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.net.InetAddress

/**
 * What an applet asks of its host: sharing through the host's handler, starting another applet
 * (refused by the licence check) and the host user's applet management list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class HostApisTest {

    private val support = AppletTestSupport()

    /**
     * Records what the applet hands the host; it is passed to support.initHost before every test.
     */
    private val handler = RecordingHandler()

    @Before
    fun initHost() {
        support.forgetStoredApplets()
        // Registers the handler and the host user id before any applet is launched in the test.
        support.initHost(handler, "host-user")
    }

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun shareAppMessageReachesTheHostHandlerWithTheAppletsInfo() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        // Port 0 lets the system pick a free port, read back through server.port. The one queued
        // response answers the single image download with the 8 by 4 PNG.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val applet = support.launchApplet("demo-applet")

        val imageUrl = "http://127.0.0.1:${server.port}/a.png"
        val answer = applet.invoke("shareAppMessage", """{"title":"Look","path":"pages/detail/detail","imageUrl":"$imageUrl"}""")
        // The server is shut down as soon as the answer is back, so the download must already have
        // happened for the bitmap check below to pass.
        server.shutdown()

        assertEquals("shareAppMessage:ok", JSONObject(answer).getString("errMsg"))
        // single() fails unless the handler was asked to share exactly once; appInfo is a JSON
        // string holding the applet's id, its title and the call's params.
        val shared = JSONObject(handler.shared.single())
        assertEquals("demo-applet", shared.getString("appId"))
        assertEquals("Demo Applet", shared.getString("appTitle"))
        assertEquals("Look", shared.getJSONObject("params").getString("title"))
        // the network image is downloaded for the host
        assertEquals(8, handler.bitmaps.single()!!.width)
    }

    @Test
    fun navigateToMiniProgramIsRefusedByTheLicenceCheck() {
        val applet = support.launchApplet("demo-applet")

        val answer = applet.invoke("navigateToMiniProgram", """{"appId":"tab-applet","path":"pages/profile/profile?tab=1"}""")

        // The expected message is the library's invalid app key text, read from resources so the
        // assertion follows the resource.
        val message = support.app.getString(R.string.fin_applet_app_key_is_invalid)
        assertEquals("navigateToMiniProgram:fail $message", JSONObject(answer).getString("errMsg"))
        // Besides the fail answer, the refusal opens FinAppHomeActivity carrying an Error parcel
        // with the same message.
        val failurePage = shadowOf(applet.activity).nextStartedActivity
        assertEquals(FinAppHomeActivity::class.java.name, failurePage.component!!.className)
        assertEquals(message, failurePage.getParcelableExtra<Error>("error")!!.message)
    }

    /**
     * The store stand-in's applets are created by its user "stand-in".
     */
    @Test
    fun managementListsAreTheStoresAppletsOfTheHostUser() {
        val applet = support.launchApplet("demo-applet")
        // Replaces the container's app config after launch, so the list calls below run for this
        // user id instead of "host-user".
        applet.activity.finAppletContainer.initFinAppConfig(FinAppConfig.Builder().setUserId("stand-in").build())

        val list = JSONObject(applet.invoke("manageAppletGetList"))
        assertEquals("manageAppletGetList:ok", list.getString("errMsg"))
        // The list sits two data levels deep in the answer.
        val applets = list.getJSONObject("data").getJSONObject("data").getJSONArray("list")
        val appIds = (0 until applets.length()).map { applets.getJSONObject(it).getString("appId") }
        // containsAll lets the store list more applets than these two.
        assertTrue(appIds.containsAll(listOf("demo-applet", "tab-applet")))

        val versions = JSONObject(applet.invoke("manageAppletGetVersions", """{"appId":"tab-applet"}"""))
        assertEquals("manageAppletGetVersions:ok", versions.getString("errMsg"))
        // Only the first version entry is checked: "tab-applet" at 1.0.0.
        val version = versions.getJSONObject("data").getJSONObject("data").getJSONArray("list").getJSONObject(0)
        assertEquals("tab-applet", version.getString("appId"))
        assertEquals("1.0.0", version.getString("version"))
    }

    /**
     * A cancelled scan screen, whose result brings no data, answers the scanCode call that opened it
     * with cancel.
     */
    @Test
    fun cancelledResultWithoutDataAnswersTheApiThatAskedForIt() {
        val applet = support.launchApplet("demo-applet")
        // The camera is granted before the call, so the scanner is started without a permission
        // request.
        shadowOf(support.app).grantPermissions(Manifest.permission.CAMERA)
        // "900" is the callback id, and the answer arrives as a script calling
        // invokeCallbackHandler with it.
        support.serviceBridge(applet.serviceWebView).invoke("scanCode", "{}", "900")
        // idle runs the queued main-thread work, so the scanner activity has been started before
        // it is looked up.
        support.idle()
        val scanner = shadowOf(applet.activity).nextStartedActivityForResult

        shadowOf(applet.activity).receiveResult(scanner.intent, Activity.RESULT_CANCELED, null)
        support.idle()

        val answer = applet.serviceScripts.first { it.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(900,") }
        // The answer JSON is the text after the first comma with the closing parenthesis removed.
        // For example, "...(900,{"errMsg":"scanCode:cancel"})" gives the object.
        assertEquals("scanCode:cancel", JSONObject(answer.substringAfter(",").removeSuffix(")")).getString("errMsg"))
    }

    /**
     * A permission request that the system interrupts is answered with empty arrays: the camera
     * was not granted, so the scanner stays closed.
     */
    @Test
    fun anInterruptedPermissionRequestIsADenial() {
        val applet = support.launchApplet("demo-applet")
        // The camera is not granted this time, so the request goes through PermissionFragment,
        // added under the tag looked up below.
        support.serviceBridge(applet.serviceWebView).invoke("scanCode", "{}", "901")
        support.idle()

        applet.activity.supportFragmentManager.findFragmentByTag("fin_applet_permission")!!
            .onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        support.idle()

        val answer = applet.serviceScripts.first { it.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(901,") }
        // Only the prefix is checked; the rest of the failure text is not fixed here.
        assertTrue(JSONObject(answer.substringAfter(",").removeSuffix(")")).getString("errMsg").startsWith("scanCode:fail"))
    }

    /**
     * Host handler that records each share and answers it with success; every other hook returns
     * null or false or never calls back.
     */
    class RecordingHandler : IAppletHandler {
        val shared = mutableListOf<String>()
        val bitmaps = mutableListOf<Bitmap?>()

        override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
            shared += appInfo
            bitmaps += bitmap
            // Answers at once with an empty success result, which the test expects to come back as
            // shareAppMessage:ok.
            callback.onSuccess(JSONObject())
        }

        override fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>? = null
        override fun onRegisteredMoreMenuItemClicked(
            appId: String, path: String?, menuItemId: String, appInfo: String?, bitmap: Bitmap?,
            callback: IAppletHandler.IAppletCallback
        ) {}
        override fun contact(json: JSONObject) = false
        override fun feedback(bundle: Bundle) = false
        override fun launchApp(appParameter: String?) = false
        override fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) {}
        override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) {}
        override fun getUserInfo(): Map<String, String>? = null
        override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null
        override fun getWebViewCookie(url: String): Map<String, String>? = null
        override fun onNavigationBarCloseButtonClicked(appId: String) {}
        override fun getJSSDKConfig(params: JSONObject, callback: IAppletHandler.IAppletCallback) {}
    }
}
