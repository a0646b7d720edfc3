/*
 * Opens a socket task to a MockWebServer that upgrades the connection to WebSocket, and follows
 * the open, message and close events the applet sends to its service. In the first test the server
 * greets on open, echoes each text with an "echo:" prefix, and answers a client close with the
 * same code and reason. In the second test the server closes right after opening. Socket traffic
 * does not run on the test thread, so each step waits with idleUntil for the expected service
 * event before asserting.
 */
package com.syvonix.lib.applet.api.upload.websocket

import com.syvonix.lib.applet.api.upload.allowDomains
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress

/**
 * A socket task to a loopback WebSocket server that echoes, called through the service bridge as
 * the applet's JS calls it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class WebSocketApiTest {

    private val support = AppletTestSupport()

    private val server = MockWebServer()

    @Before
    fun setUp() {
        support.forgetStoredApplets()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        support.closeApplets()
        server.shutdown()
    }

    @Test
    fun socketTaskConnectsSendsReceivesAndCloses() {
        // The upgrade response is queued before connecting, so the first connection gets this
        // listener.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("welcome")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("echo:$text")
            }

            // Closing back with the client's code and reason is what lets the applet's close event
            // carry 3001 and "bye".
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }
        }))
        val url = "ws://127.0.0.1:${server.port}/chat"
        val applet = support.launchApplet("demo-applet")
        // The full ws URL is allowed, because the applet may reach only listed servers.
        applet.allowDomains(url)

        assertEquals("""{"errMsg":"createSocketTask:ok"}""", applet.invoke("createSocketTask", """{"url":"$url","socketId":"s1"}"""))
        // The welcome is sent from onOpen, so by the time it arrives the open event is there as
        // well.
        support.idleUntil { applet.serviceEvents("onSocketMessage").isNotEmpty() }
        assertEquals("s1", JSONObject(applet.serviceEvents("onSocketOpen").single()).getString("socketId"))
        assertEquals("welcome", JSONObject(applet.serviceEvents("onSocketMessage").single()).getString("data"))

        assertEquals("""{"errMsg":"sendSocketMessage:ok"}""", applet.invoke("sendSocketMessage", """{"socketId":"s1","data":"hi"}"""))
        support.idleUntil { applet.serviceEvents("onSocketMessage").size == 2 }
        // Index 0 is the welcome and index 1 the echo of "hi".
        assertEquals("echo:hi", JSONObject(applet.serviceEvents("onSocketMessage")[1]).getString("data"))

        assertEquals("""{"errMsg":"closeSocket:ok"}""", applet.invoke("closeSocket", """{"socketId":"s1","code":3001,"reason":"bye"}"""))
        support.idleUntil { applet.serviceEvents("onSocketClose").isNotEmpty() }
        val closed = JSONObject(applet.serviceEvents("onSocketClose").single())
        assertEquals("s1", closed.getString("socketId"))
        assertEquals(3001, closed.getInt("code"))
        assertEquals("bye", closed.getString("reason"))
        // After the close the socketId no longer exists, so sending fails with an error naming it.
        assertEquals("sendSocketMessage:fail WebSocket with socketId s1 does not exist",
            JSONObject(applet.invoke("sendSocketMessage", """{"socketId":"s1","data":"again"}""")).getString("errMsg"))
    }

    @Test
    fun aCloseTheServerStartsReachesTheApplet() {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The server closes as soon as it opens, so the applet's close event must carry
                // the server's code 1000 and reason.
                webSocket.close(1000, "done")
            }
        }))
        val url = "ws://127.0.0.1:${server.port}/chat"
        val applet = support.launchApplet("demo-applet")
        applet.allowDomains(url)

        // The create answer is not checked here; only the close that follows is.
        applet.invoke("createSocketTask", """{"url":"$url","socketId":"s2"}""")
        support.idleUntil { applet.serviceEvents("onSocketClose").isNotEmpty() }
        val closed = JSONObject(applet.serviceEvents("onSocketClose").single())
        assertEquals(1000, closed.getInt("code"))
        assertEquals("done", closed.getString("reason"))
    }
}
