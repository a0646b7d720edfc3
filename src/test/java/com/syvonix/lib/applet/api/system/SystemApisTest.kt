/*
 * Checks the system APIs of a launched applet against Robolectric's device: getSystemInfo and its
 * sync form, the network type from the shadow ConnectivityManager, the dial intent of
 * makePhoneCall, accelerometer events sent to the service until stopped, and getSuperviseInfo.
 * Each test sets device state through Robolectric shadows or qualifiers and reads the answer the
 * API builds from it.
 */
package com.syvonix.lib.applet.api.system

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor

/**
 * The system APIs, called through the service bridge as the applet's JS calls them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class SystemApisTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun systemInfoDescribesTheDeviceScreenAndApplet() {
        // xhdpi is density 2.0, which is why pixelRatio is 2.0; it is set before launch so the
        // activity starts with it.
        RuntimeEnvironment.setQualifiers("xhdpi")
        val applet = support.launchApplet("demo-applet")

        val info = JSONObject(applet.invoke("getSystemInfo"))
        assertEquals("getSystemInfo:ok", info.getString("errMsg"))
        assertEquals("android", info.getString("platform"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals(applet.activity.mFinAppInfo.frameworkVersion, info.getString("SDKVersion"))
        assertEquals(2.0, info.getDouble("pixelRatio"), 0.0)
        assertEquals("portrait", info.getString("deviceOrientation"))
        assertEquals(44, info.getInt("navBarHeight"))
        // The safe area is as wide as the screen.
        assertEquals(info.getInt("screenWidth"), info.getJSONObject("safeArea").getInt("width"))
        // Debug is off because no debug setting was stored for the applet before launch.
        assertFalse(info.getBoolean("enableDebug"))

        val sync = JSONObject(support.serviceBridge(applet.serviceWebView).invoke("getSystemInfoSync", "{}")!!)
        assertEquals("getSystemInfoSync:ok", sync.getString("errMsg"))
        // The sync form nests per-orientation values under "vertical" rather than at the top
        // level.
        assertEquals(44, sync.getJSONObject("vertical").getInt("navBarHeight"))
        // The sync info's orientations carry the container's tab bar info object.
        assertEquals(0, sync.getJSONObject("vertical").getJSONObject("tabBarHeight").getInt("height"))
    }

    @Test
    fun networkTypeFollowsTheActiveNetwork() {
        val applet = support.launchApplet("demo-applet")
        // The shadow lets the test choose the active network the API sees.
        val connectivity = shadowOf(applet.activity.getSystemService(ConnectivityManager::class.java))

        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        assertEquals("wifi", JSONObject(applet.invoke("getNetworkType")).getString("networkType"))
        // With no active network the type is "none".
        connectivity.setActiveNetworkInfo(null)
        assertEquals("none", JSONObject(applet.invoke("getNetworkType")).getString("networkType"))
    }

    @Test
    fun makePhoneCallOpensTheDialer() {
        val applet = support.launchApplet("demo-applet")

        assertEquals("makePhoneCall:ok", JSONObject(applet.invoke("makePhoneCall", """{"phoneNumber":"10086"}""")).getString("errMsg"))
        // The shadow returns the intent the activity started; ACTION_DIAL opens the dialer with
        // the number filled in without placing the call.
        val intent = shadowOf(applet.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:10086", intent.dataString)
    }

    @Test
    fun accelerometerReadingsGoToTheServiceUntilStopped() {
        val applet = support.launchApplet("demo-applet")
        val sensors = shadowOf(applet.activity.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The sensor is registered with the shadow SensorManager so the applet has an
        // accelerometer to listen to.
        sensors.addSensor(sensor)
        val reading = SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, 9.8f)).build()

        assertEquals("startAccelerometer:ok", JSONObject(applet.invoke("startAccelerometer", """{"interval":"game"}""")).getString("errMsg"))
        // The test turns on both startAccelerometer and the service's enableAccelerometer before
        // sending a reading.
        support.serviceBridge(applet.serviceWebView).invoke("enableAccelerometer", """{"enable":true}""", "0")
        support.idle()
        sensors.sendSensorEventToListeners(reading)
        support.idle()
        val change = JSONObject(applet.serviceEvents("onAccelerometerChange").single())
        // The raw z of 9.8 arrives as 0.98, one tenth of the sensor value.
        assertEquals(0.98, change.getDouble("z"), 0.001)

        assertEquals("stopAccelerometer:ok", JSONObject(applet.invoke("stopAccelerometer")).getString("errMsg"))
        sensors.sendSensorEventToListeners(reading)
        support.idle()
        // Still one event, because the reading sent after stopAccelerometer was not forwarded.
        assertEquals(1, applet.serviceEvents("onAccelerometerChange").size)
    }

    @Test
    fun superviseInfoTellsTheDeviceAndApp() {
        val applet = support.launchApplet("demo-applet")

        val info = JSONObject(applet.invoke("getSuperviseInfo"))
        assertEquals("getSuperviseInfo:ok", info.getString("errMsg"))
        // bundleId is the host app's package name.
        assertEquals(support.app.packageName, info.getString("bundleId"))
        assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"))
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"))
    }
}
