/*
 * STAND-IN for the remote debug server (README "Stand-ins"): the server a remoteDebug applet's
 * debug info names (FinAppInfo.DebugInfo.url), which joins the applet and a debugger on one debug
 * channel. A WebSocket server on a free loopback port (okhttp's MockWebServer), test scope. Each
 * peer first sends the register message with its channel id ({type: 1, data: {channelId}}, as
 * RegisterMessages makes it); every later message goes as it is to the other peers of its channel,
 * and when a peer leaves, the others hear {type: 2, data: {event: "peerSocketClosed", data:
 * {channelId}}}.
 */
package com.syvonix.stubs.debug

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

class RemoteDebugServer {

    private val server = MockWebServer()

    /**
     * The channel id of each registered peer.
     */
    private val channels = ConcurrentHashMap<WebSocket, String>()

    /**
     * "ws://127.0.0.1:<port>/" once started.
     */
    var url: String = ""
        private set

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Peer())
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        url = "ws://127.0.0.1:${server.port}/"
        return url
    }

    fun stop() {
        server.shutdown()
    }

    /**
     * The peers registered on the channel.
     */
    fun peers(channelId: String): Int = channels.values.count { it == channelId }

    private inner class Peer : WebSocketListener() {

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (message.optInt("type", -1) == 1) {
                val channelId = message.optJSONObject("data")?.optString("channelId").orEmpty()
                if (channelId.isNotEmpty()) {
                    channels[webSocket] = channelId
                }
                return
            }
            val channelId = channels[webSocket] ?: return
            others(webSocket, channelId).forEach { it.send(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            leave(webSocket)
        }
    }

    private fun others(webSocket: WebSocket, channelId: String): List<WebSocket> =
        channels.filter { it.key != webSocket && it.value == channelId }.keys.toList()

    private fun leave(webSocket: WebSocket) {
        val channelId = channels.remove(webSocket) ?: return
        val closed = JSONObject()
            .put("type", 2)
            .put("data", JSONObject().put("event", "peerSocketClosed").put("data", JSONObject().put("channelId", channelId)))
            .toString()
        others(webSocket, channelId).forEach { it.send(closed) }
    }
}
