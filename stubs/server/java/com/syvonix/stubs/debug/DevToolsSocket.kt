/*
 * STAND-IN for the WebView's DevTools socket (README "Stand-ins"): the renderer serves its pages
 * to a debugger on the local socket "webview_devtools_remote_<pid>", with the page list at "json"
 * ([{id, title}]) and one page's DevTools protocol on the WebSocket "devtools/page/<id>". This plain
 * stand-in, test scope, does that on a loopback port (okhttp's MockWebServer) for the pages added
 * to it, named by their titles; LocalSocketShadow takes the socket name there. A page socket keeps
 * every message it gets and answers each request (a message with an id) with an empty result.
 */
package com.syvonix.stubs.debug

import android.os.Process
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class DevToolsSocket(val name: String = "webview_devtools_remote_" + Process.myPid()) {

    private val server = MockWebServer()

    /**
     * The titles of the pages, the page id being the place in this list from 1 on.
     */
    private val pages = CopyOnWriteArrayList<String>()

    /**
     * Every message the page sockets got, in order.
     */
    val received = CopyOnWriteArrayList<String>()

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val pageId = path.removePrefix("/devtools/page/").toIntOrNull()
                return when {
                    path == "/json" -> MockResponse().setBody(pageList().toString())
                    path.startsWith("/devtools/page/") && pageId != null && pageId in 1..pages.size ->
                        MockResponse().withWebSocketUpgrade(PageSocket())
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        LocalSocketShadow.bind(name, server.port)
    }

    fun stop() {
        LocalSocketShadow.unbind(name)
        server.shutdown()
    }

    fun addPage(title: String) {
        pages.add(title)
    }

    private fun pageList() = JSONArray().apply {
        // The WebView's list also gives type, url and webSocketDebuggerUrl; here only id and
        // title.
        pages.forEachIndexed { index, title -> put(JSONObject().put("id", (index + 1).toString()).put("title", title)) }
    }

    private inner class PageSocket : WebSocketListener() {

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(text)
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            // Unknown methods get an empty result here, where the WebView answers with an error.
            if (message.has("id")) {
                webSocket.send(JSONObject().put("id", message.get("id")).put("result", JSONObject()).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
