/*
 * Drives the camera context's frame listener with cameraContextInvoke calls through the service
 * bridge. Each call's errMsg is checked against the listener's state. The test grants the camera
 * permission and enables the camera scope first, so that no prompt stands in the way of the calls.
 */
package com.syvonix.lib.applet.api.camera

import android.Manifest
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The camera context's frame listener, driven through the service bridge (Robolectric's camera
 * delivers no frames).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class CameraModuleTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() {
        support.forgetStoredApplets()
        // Granted before launch so the camera calls do not stop at a permission request.
        shadowOf(support.app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun closeApplets() {
        // Closes the shared camera before the applets, so the next test starts without a camera
        // left open.
        CameraManager.currentCamera().close()
        support.closeApplets()
    }

    @Test
    fun frameListenerStartsOnceUntilStopped() {
        val applet = support.launchApplet("demo-applet")
        AppletScopeManager(applet.activity, "demo-applet").setScopeEnable("scope.camera", true)
        val webviewId = applet.currentPageView.pageCoreId
        // webviewId is inserted as a bare number, the current page's core id.
        fun call(cname: String) = applet.invoke("cameraContextInvoke", """{"cname":"$cname","webviewId":$webviewId}""")

        assertEquals("""{"errMsg":"cameraContextInvoke:ok startCameraFrameListener:ok"}""", call("cameraFrameListenerStart"))
        // A second start while the listener is already running fails.
        assertEquals("""{"errMsg":"cameraContextInvoke:fail"}""", call("cameraFrameListenerStart"))
        // Remove is refused with the "no frame" message; only stop ends the listener.
        assertEquals("""{"errMsg":"cameraContextInvoke:fail cameraFrameListenerStart:fail no frame"}""", call("cameraFrameListenerRemove"))
        assertEquals("""{"errMsg":"cameraContextInvoke:ok stopCameraFrameListener:ok"}""", call("cameraFrameListenerStop"))
        // After a stop, the listener can be started again.
        assertEquals("""{"errMsg":"cameraContextInvoke:ok startCameraFrameListener:ok"}""", call("cameraFrameListenerStart"))
    }
}
