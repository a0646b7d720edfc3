/*
 * Runs a remoteDebug applet end to end. A debugger socket registers on a channel, the applet
 * starts from debug start info that points at the local debug server, and its service connects as
 * the channel's second peer. Messages from the debugger then reach the DevTools socket, and the
 * answers come back. A second test stops the server and expects the failure dialog. Both servers
 * start before each test and stop after it, and an activity a test opened is finished and
 * destroyed first.
 */
package com.syvonix.lib.applet.remotedebug

import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.debugger.remotedebug.register.RegisterMessages
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.service.view.ServiceWebView
import com.syvonix.stubs.debug.DevToolsSocket
import com.syvonix.stubs.debug.LocalSocketShadow
import com.syvonix.stubs.debug.RemoteDebugServer
import com.syvonix.stubs.store.StoreServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A remoteDebug applet started from a debug QR code's start info, with the remote debug server and
 * the WebView's DevTools socket played by their stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class, LocalSocketShadow::class])
class RemoteDebugTest {

    private val support = AppletTestSupport()
    private val server = RemoteDebugServer()
    private val devTools = DevToolsSocket()
    /**
     * Set only by openDebugApplet, so teardown skips the activity for a test that never opened
     * one.
     */
    private var controller: ActivityController<FinAppHomeActivity>? = null
    /**
     * The applet's app-config.json, read once from the store's data. It is the payload of the
     * serviceStart and serviceReady events the tests publish.
     */
    private val appConfigJson by lazy { File(StoreServer.shared.dataDir, "applets/demo-applet/source/app-config.json").readText() }

    @Before
    fun start() {
        support.forgetStoredApplets()
        server.start()
        devTools.start()
    }

    @After
    fun stop() {
        // The activity is closed before the sockets stop, so its connection is not left pointing
        // at a stopped server.
        controller?.let {
            it.get().finish()
            it.pause().stop().destroy()
        }
        devTools.stop()
        server.stop()
    }

    /**
     * Starts demo-applet's debug build from the start info a debug QR code decrypts to, through
     * the store as the SDK does once the licence check passed, and opens the activity started.
     */
    private fun openDebugApplet(serverUrl: String): ServiceWebView {
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(support.storeConfig)).build()
        // The host must be initialised before the store can start an applet. The callback ignores
        // every outcome.
        FinAppClient.init(support.app, config, object : FinCallback<Any?> {
            override fun onSuccess(result: Any?) {}
            override fun onError(code: Int, error: String?) {}
            override fun onProgress(status: Int, info: String?) {}
        })
        // The debug build's package, as the store holds it.
        val applet = StoreServer.shared.data.applet("demo-applet")!!
        // The start info takes its url, md5, version and framework version from the store's entry,
        // and its debugInfo names CHANNEL and the given server URL.
        val info = gSon.fromJson(
            """{"type":"remoteDebug","appId":"demo-applet","codeId":"demo-applet-code","url":"${applet["url"].asString}",""" +
                """"md5":"${applet["fileMd5"].asString}","appVersion":"${applet["version"].asString}",""" +
                """"frameworkVersion":"${applet["frameworkVersion"].asString}","debugInfo":{"channelId":"$CHANNEL","url":["$serverUrl"]}}""",
            StartAppletDecryptInfo::class.java
        )
        FinStore(support.app, config, support.storeConfig).startApplet(support.app, info, null, false, null)
        // startApplet only starts an activity, so the intent Robolectric recorded is taken and
        // built into a real activity here.
        val intent = shadowOf(support.app).nextStartedActivity
        controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
        return support.waitForServicePage(controller!!.get())
    }

    @Test
    fun debuggerMessagesReachThePageAndItsAnswerComesBack() {
        // OkHttp calls the listener on its own threads while the test reads the list on the main
        // thread, hence a list that is safe to use from both.
        val heard = CopyOnWriteArrayList<JSONObject>()
        val debugger = OkHttpClient().newWebSocket(Request.Builder().url(server.url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Each message carries its DevTools payload two levels down, under data.data.
                heard.add(JSONObject(text).getJSONObject("data").getJSONObject("data"))
            }
        })
        debugger.send(RegisterMessages.toRegisterMessage(CHANNEL))
        // The debugger is the first peer on the channel before the applet starts.
        support.idleUntil { server.peers(CHANNEL) == 1 }

        val service = openDebugApplet(server.url)
        // The SDK titles each web view's document with its view id.
        devTools.addPage(service.viewId.toString())
        val bridge = support.serviceBridge(service)
        // serviceStart is what makes the SDK join the channel as its second peer.
        bridge.publish("custom_event_serviceStart", appConfigJson, "[]")
        support.idleUntil { server.peers(CHANNEL) == 2 }
        // Once ready, the service's page is the one debugged.
        bridge.publish("custom_event_serviceReady", appConfigJson, "[]")
        support.idleUntil { heard.any { it.optString("method") == "DOM.documentUpdated" } }

        // A dom-target message with id 7 that the SDK must pass to the DevTools socket; the
        // matching answer is the one with id 7 and a result.
        debugger.send("""{"type":0,"data":{"target":"dom","data":{"id":7,"method":"DOM.getDocument"}}}""")
        support.idleUntil { heard.any { it.optInt("id") == 7 && it.has("result") } }
        assertTrue(devTools.received.any { JSONObject(it).optString("method") == "DOM.getDocument" })
    }

    @Test
    fun unreachableServerShowsTheConnectionFailure() {
        // The server is stopped before the applet starts, so the SDK's connection to its URL
        // fails.
        server.stop()
        val service = openDebugApplet(server.url)
        support.serviceBridge(service).publish("custom_event_serviceStart", appConfigJson, "[]")

        support.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // The failure text is found among the TextViews of the dialog's window, not taken from an
        // alert message.
        val texts = support.findViews(dialog.window!!.decorView, TextView::class.java).map { it.text.toString() }
        assertTrue(texts.contains("远程调试连接失败，请检查网络后重试"))
        // The manager shows one such dialog at a time, until it is dismissed.
        dialog.dismiss()
    }

    companion object {
        /**
         * The same channel is used for the debugger's registration and for the start info's
         * debugInfo, which is how both sides meet on one channel.
         */
        private const val CHANNEL = "channel-1"
    }
}
