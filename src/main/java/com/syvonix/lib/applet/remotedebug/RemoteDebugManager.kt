/*
 * Relays Chrome DevTools Protocol traffic between a remote debug server and the debugging
 * endpoints of this process's WebViews, which are reached through a Connector that serves as both
 * socket factory and DNS for dedicated OkHttp clients. startRemoteDebug races one WebSocket per
 * server URL; the first to open is registered with the channel id and becomes the active server
 * socket, and the others are cancelled. Local traffic uses an inspector socket for network events
 * plus per-page runtime and DOM sockets, and each local message is wrapped with its target name
 * before it goes to the server, while server messages of type 0 are unwrapped and routed back by
 * that name. Failures, closes and the server's peerSocketClosed event all end in showExitDialog,
 * which stops debugging and offers to close the applet. Server-socket open, close and failure
 * callbacks move to the main thread before they touch connection state, and public calls other
 * than startRemoteDebug return early while enabled is false.
 */
package com.syvonix.lib.applet.remotedebug

import android.os.Process
import android.os.RemoteException
import android.webkit.WebView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.debugger.DebugSetup
import com.syvonix.lib.applet.debugger.cdp.protocol.event.CdpEvent
import com.syvonix.lib.applet.debugger.json.ObjectMapper
import com.syvonix.lib.applet.debugger.remotedebug.message.DebugMessage
import com.syvonix.lib.applet.debugger.remotedebug.message.DebugPayload
import com.syvonix.lib.applet.debugger.remotedebug.register.RegisterMessages
import com.syvonix.lib.applet.debugger.util.DebugChannelIds
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.ui.util.MainHandler
import com.syvonix.lib.applet.ui.util.isMainThread
import com.syvonix.lib.applet.widget.AppDialog
import com.syvonix.xlog.FLog
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object RemoteDebugManager {

    private const val LOG_TAG = "RemoteDebugManager"
    /**
     * Set by each startRemoteDebug; it is sent in the register message and compared against
     * peerSocketClosed events, so it must be set before any server socket opens.
     */
    private lateinit var channelId: String
    /**
     * Recreated on every start and nulled on stop; each local connect and the page-list fetch
     * return silently while it is null.
     */
    private var connector: Connector? = null
    /**
     * Gate for attachWebView, switchWebView, connectServerSocket and stopRemoteDebug; it is
     * cleared at the end of stopRemoteDebug.
     */
    private var enabled: Boolean = false
    /**
     * Process-wide flag, unlike enabled; it is never reset, so the one-time setup survives stop
     * and restart.
     */
    private var initialized: Boolean = false
    private var activeServerSocket: WebSocket? = null   // 当前已激活的调试服务器连接
    private var networkSocket: WebSocket? = null
    private var runtimeSocket: WebSocket? = null
    private var domSocket: WebSocket? = null
    private var currentWebViewId: String? = null
    /**
     * Server sockets that are still racing to open; an opened socket that is not in this list is
     * cancelled instead of activated.
     */
    private val connectingServerSockets = ArrayList<WebSocket>()
    private val objectMapper: ObjectMapper by lazy {
        ObjectMapper()
    }
    /**
     * Used only for the remote server sockets; the local sockets get their own clients from
     * createHttpClient, without these timeouts or the 20-second ping.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Needed by showExitDialog; while it is null no dialog is shown.
     */
    private var hostActivity: FinAppHomeActivity? = null

    private var pendingRunnable: Runnable? = null
    private var exitDialogShowing = false

    /**
     * A null channel id or a null or empty URL list logs an error and leaves all state unchanged.
     */
    fun startRemoteDebug(activity: FinAppHomeActivity, channelId: String?, serverUrls: List<String>?) {
        if (channelId == null) {
            FLog.e(LOG_TAG, "channelId is null!")
            return
        }
        if (serverUrls == null || serverUrls.isEmpty()) {
            FLog.e(LOG_TAG, "serverUrls is null or empty!")
            return
        }
        this.enabled = true
        pendingRunnable?.let {
            MainHandler.getHandler().removeCallbacks(it)
        }
        this.hostActivity = activity
        this.channelId = channelId
        // A fresh Connector on each start means local clients built after a restart never use the
        // one dropped by stopRemoteDebug.
        this.connector = Connector()
        // Global setup runs once per process: WebView debugging and DebugSetup. The network
        // inspector socket is connected on every start, since stopRemoteDebug closes it.
        if (!initialized) {
            WebView.setWebContentsDebuggingEnabled(true)
            DebugSetup.initialize(activity.applicationContext)
            initialized = true
        }
        // Must follow the Connector assignment, since connectNetworkSocket returns without
        // connecting when getConnector() is null.
        connectNetworkSocket()
        // Every URL is dialed at once; for two URLs both sockets go into connectingServerSockets
        // and whichever opens first wins in activateServerSocket.
        serverUrls.forEach { connectServerSocket(it) }
    }

    private fun connectServerSocket(url: String) {
        if (!enabled) {
            return
        }
        // Closes only the already-active socket, so dialing several URLs in a row does not drop
        // the ones still connecting.
        closeServerSocket()
        FLog.i(LOG_TAG, "connectToServerSocket url:$url")
        val request = Request.Builder().url(url).build()
        val serverSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(LOG_TAG, "serverSocket onOpen")
                // OkHttp calls listeners on its own threads, so activation is posted to the main
                // thread, where the connecting list is also changed.
                runOnMainThread {
                    activateServerSocket(webSocket)
                }
            }

            // Any closing or closed server socket clears the active socket and raises the
            // disconnect dialog.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(LOG_TAG, "serverSocket onClosing code:$code, reason:$reason")
                runOnMainThread {
                    closeServerSocket()
                    notifyDisconnected()
                }
            }

            // Routing runs on the listener's thread, without being posted to the main thread.
            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(LOG_TAG, "serverSocket onMessage:$text")
                routeDebuggerMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(LOG_TAG, "serverSocket onMessage bytes:$bytes")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(LOG_TAG, "serverSocket onClosed code:$code, reason:$reason")
                runOnMainThread {
                    closeServerSocket()
                    notifyDisconnected()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.e(LOG_TAG, "serverSocket:$url onFailure error:$t, response:$response")
                runOnMainThread {
                    // Before activation a failure only counts as one lost racer; the failure
                    // dialog appears when the last one fails, e.g. with two URLs, after the second
                    // failure.
                    if (null == activeServerSocket) {
                        connectingServerSockets.remove(webSocket)
                        if (connectingServerSockets.isEmpty()) {
                            notifyConnectFailed()
                        }
                    } else if (webSocket == activeServerSocket) {
                        closeServerSocket()
                        notifyDisconnected()
                    }
                }
            }
        })
        // Added right after newWebSocket returns; activateServerSocket runs later on the main
        // thread, so the socket is already listed by then.
        connectingServerSockets.add(serverSocket)
    }

    /**
     * Cancels sockets still racing, then closes the four live ones; a second call returns at once
     * because enabled is already false.
     */
    fun stopRemoteDebug() {
        if (!enabled) {
            return
        }
        hostActivity = null
        connector = null
        connectingServerSockets.forEach {
            FLog.i(LOG_TAG, "cancel connecting serverSocket:${it.request().url()}")
            it.cancel()
        }
        connectingServerSockets.clear()
        closeNetworkSocket()
        closeDomSocket()
        closeServerSocket()
        closeRuntimeSocket()
        enabled = false
    }

    /**
     * Code 1000 is the WebSocket normal-closure status; the field is nulled at once so later sends
     * see no active socket.
     */
    private fun closeServerSocket() {
        activeServerSocket?.close(1000, "close")
        activeServerSocket = null
    }

    private fun closeNetworkSocket() {
        networkSocket?.close(1000, "close")
        networkSocket = null
    }

    private fun closeRuntimeSocket() {
        runtimeSocket?.close(1000, "close")
        runtimeSocket = null
    }

    private fun closeDomSocket() {
        domSocket?.close(1000, "close")
        domSocket = null
    }

    /**
     * Replaces the runtime socket with one bound to the page whose page-list title equals
     * webViewId; if no entry matches, no runtime socket is left open.
     */
    fun attachWebView(webViewId: String) {
        if (!enabled) {
            return
        }
        closeRuntimeSocket()
        // The callback runs on OkHttp's thread; an unparsable body would throw from JSONArray
        // here.
        fetchPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val jsonArray = JSONArray(result)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.optJSONObject(i)
                    if (jsonObject == null) {
                        continue
                    }
                    // Only the first entry whose title matches is used, thanks to the break below.
                    if (jsonObject.optString("title") != webViewId) {
                        continue
                    }
                    runOnMainThread {
                        val id = jsonObject.optString("id")
                        connectPageSocket("runtime", id)
                    }
                    break
                }

            }
        })
    }

    /**
     * Like attachWebView but for the DOM socket, and it also records the current page and tells
     * the server the document changed.
     */
    fun switchWebView(webViewId: String) {
        if (!enabled) {
            return
        }
        // Switching to the page already shown, while its DOM socket is open, is a no-op, which
        // avoids tearing down and reopening the DOM socket.
        if (webViewId == currentWebViewId && domSocket != null) {
            return
        }
        closeDomSocket()
        fetchPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val jsonArray = JSONArray(result)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.optJSONObject(i)
                    if (jsonObject == null) {
                        continue
                    }
                    if (jsonObject.optString("title") != webViewId) {
                        continue
                    }
                    // currentWebViewId is set only once a matching page is found, so a failed
                    // lookup leaves the next call free to retry.
                    runOnMainThread {
                        val id = jsonObject.optString("id")
                        connectPageSocket("dom", id)
                        currentWebViewId = webViewId
                        notifyDomDocumentUpdated()
                    }
                    break
                }

            }
        })
    }

    /**
     * Sends a synthetic DOM.documentUpdated CDP event under target "dom"; with no active server
     * socket the send is skipped and null is logged.
     */
    private fun notifyDomDocumentUpdated() {
        FLog.i(LOG_TAG, "notifyDomDocumentUpdated")
        val debugMessage = DebugMessage(DebugPayload("dom", CdpEvent(null, "DOM.documentUpdated", null)))
        val json = objectMapper.convertValue(debugMessage, JSONObject::class.java)
        val message = json.toString()
        val writeMsg = activeServerSocket?.send(message)
        FLog.i(LOG_TAG, "sent to server:$message \n$writeMsg")
    }

    /**
     * Opens the inspector endpoint that carries network events; it returns without connecting when
     * no Connector is set.
     */
    private fun connectNetworkSocket() {
        closeNetworkSocket()
        // The debugger id comes from DebugChannelIds with the "_ide_remote" suffix, unlike the
        // pid-based id used for page sockets.
        val debuggerId = DebugChannelIds.create("_ide_remote")
        val connector = getConnector() ?: return
        val socketUrl = connector.buildDebugUrl(debuggerId, "inspector", null, null)
        FLog.i(LOG_TAG, "connectToNetworkSocket")
        networkSocket = createHttpClient(connector).newWebSocket(Request.Builder().url(socketUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(LOG_TAG, "networkSocket onOpen")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(LOG_TAG, "networkSocket onClosing code:$code, reason:$reason")
            }

            // Every text frame is parsed as a JSON object and forwarded under target "network";
            // nothing is filtered here.
            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(LOG_TAG, "networkSocket onMessage:$text")
                val debugMessage = DebugMessage(DebugPayload("network", JSONObject(text)))
                val json = objectMapper.convertValue(debugMessage, JSONObject::class.java)
                val message = json.toString()
                val writeMsg = activeServerSocket?.send(message)
                FLog.i(LOG_TAG, "sent to server:$message \n$writeMsg")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(LOG_TAG, "networkSocket onMessage bytes:$bytes")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(LOG_TAG, "networkSocket onClosed code:$code, reason:$reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.e(LOG_TAG, "networkSocket onFailure error:$t, response:$response")
            }
        })
    }

    /**
     * target selects both the log label and the field that keeps the socket: "runtime" goes to
     * runtimeSocket and any other value to domSocket.
     */
    private fun connectPageSocket(target: String, pageId: String) {
        val socketLabel = if (target == "runtime") "runtimeSocket" else "domSocket"
        // Same id as fetchPageList, so the page id from the page list resolves against the same
        // endpoint.
        val debuggerId = "webview_devtools_remote_" + Process.myPid()
        val connector = getConnector() ?: return
        val socketUrl = connector.buildDebugUrl(debuggerId, "devtools", "page", pageId)
        FLog.i(LOG_TAG, "connectToSocket($target) pageId=$pageId")
        val webSocket = createHttpClient(connector).newWebSocket(Request.Builder().url(socketUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(LOG_TAG, "$socketLabel onOpen")

            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(LOG_TAG, "$socketLabel onClosing code:$code, reason:$reason")

            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(LOG_TAG, "$socketLabel onMessage:$text")
                val obj = JSONObject(text)
                val method = obj.optString("method")

                // Network events are dropped on page sockets, e.g. "Network.requestWillBeSent";
                // those reach the server only through the inspector socket, while
                // "Runtime.consoleAPICalled" from the runtime socket is forwarded with target
                // "runtime".
                if (method.startsWith("Network.")) {
                    return
                }
                val debugMessage = DebugMessage(DebugPayload(target, obj))
                val json = objectMapper.convertValue(debugMessage, JSONObject::class.java)
                val message = json.toString()
                val writeMsg = activeServerSocket?.send(message)
                FLog.i(LOG_TAG, "sent to server:$message \n$writeMsg")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(LOG_TAG, "$socketLabel onMessage bytes:$bytes")

            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(LOG_TAG, "$socketLabel onClosed code:$code, reason:$reason")

            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (t is EOFException) {
                    // 关闭 close frame 时出现
                    FLog.i(LOG_TAG, "$socketLabel onFailure(EOF close)")
                } else {
                    FLog.e(LOG_TAG, "$socketLabel onFailure error:$t, response:$response")
                }
            }
        })
        // The field is set right after creation, before the socket opens, so a later close or
        // switch can close it while it is still connecting.
        if (target == "runtime") {
            runtimeSocket = webSocket
        } else {
            domSocket = webSocket
        }
    }

    /**
     * Expects an envelope with a numeric "type"; a missing type reads as -1 and, like any value
     * other than 0 or 2, is ignored.
     */
    private fun routeDebuggerMessage(text: String) {
        val json = JSONObject(text)
        val type = json.optInt("type", -1)
        when (type) {
            // 转发给目标 socket 的 CDP 消息
            0 -> {
                // For
                // {"type":0,"data":{"target":"dom","data":{"id":1,"method":"DOM.getDocument"}}}
                // the inner object is sent as text to domSocket; a missing inner object ends
                // routing.
                val data = json.optJSONObject("data")
                val payload = data?.optJSONObject("data") ?: return
                val message = payload.toString()
                // An unknown target matches no branch, so the message is dropped.
                when (data.optString("target") ?: return) {
                    "network" -> {
                        val writeMsg = networkSocket?.send(message)
                        FLog.i(LOG_TAG, "write to networkSocket:$message \n$writeMsg")
                    }
                    "dom" -> {
                        val method = payload.optString("method")

                        // Commands from the server starting with "Network." never reach the page
                        // sockets, which matches the filter on their events.
                        if (method.startsWith("Network.")) {
                            return
                        }
                        val writeMsg = domSocket?.send(message)
                        FLog.i(LOG_TAG, "write to domSocket:$message \n$writeMsg")
                    }
                    "runtime" -> {
                        val method = payload.optString("method")

                        if (method.startsWith("Network.")) {
                            return
                        }
                        val writeMsg = runtimeSocket?.send(message)
                        FLog.i(LOG_TAG, "write to runtimeSocket:$message \n$writeMsg")
                    }
                }
            }
            // 服务端事件
            2 -> {
                val data = json.optJSONObject("data")
                if (data == null) {
                    return
                }
                val event = data.optString("event")
                // Only peerSocketClosed is handled, and only when its channelId equals this
                // session's; other channels' events are ignored.
                if (event == "peerSocketClosed") {
                    val payload = data.optJSONObject("data")
                    if (payload != null) {
                        val testChannelId = payload.optString("channelId")
                        if (testChannelId == channelId) {
                            runOnMainThread {
                                notifyDisconnected()
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * GETs the "json" page-list endpoint through the Connector; when the Connector is null the
     * callback is never called.
     */
    private fun fetchPageList(callback: FinSimpleCallback<String>) {
        val debuggerId = "webview_devtools_remote_" + Process.myPid()
        val connector = getConnector() ?: return
        val socketUrl = connector.buildDebugUrl(debuggerId, "json", null, null)
        createHttpClient(connector).newCall(Request.Builder().url(socketUrl).header("Host", "").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.e(LOG_TAG, "getDebugPageList onFailure error:$e")
                // Both transport errors and empty bodies report error code 0, with the text as the
                // message.
                callback.onError(0, e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.body()?.string()
                if (text.isNullOrEmpty()) {
                    callback.onError(0, "json is null or empty")
                    return
                }
                callback.onSuccess(text)
            }
        })
    }

    /**
     * A new client per call, with the Connector as both socket factory and DNS, so these requests
     * are resolved and connected by it rather than by the shared client.
     */
    private fun createHttpClient(connector: Connector): OkHttpClient {
        return OkHttpClient.Builder()
            .socketFactory(connector)
            .dns(connector)
            .build()
    }

    /**
     * Runs inline when already on the main thread, otherwise posts to the main handler, so calls
     * made on the main thread take effect right away.
     */
    private fun runOnMainThread(function: () -> Unit) {
        if (!isMainThread()) {
            MainHandler.getHandler().post(function)
        } else {
            function()
        }
    }

    /**
     * Decides the race: a socket that opens after another has won, or after stopRemoteDebug, is no
     * longer listed and is cancelled.
     */
    private fun activateServerSocket(socket: WebSocket) {
        if (socket !in connectingServerSockets) {
            socket.cancel()
            return
        }
        // All other racers are cancelled and the list is cleared, so their later failure callbacks
        // see an active socket and are ignored.
        connectingServerSockets.forEach {
            if (it != socket) {
                FLog.i(LOG_TAG, "cancel connecting serverSocket:${it.request().url()}")
                it.cancel()
            }
        }
        connectingServerSockets.clear()
        val message = RegisterMessages.toRegisterMessage(channelId)
        val success = socket.send(message)
        FLog.i(LOG_TAG, "serverSocket send:$message \n$success")
        // The socket becomes active only if the register message was queued; otherwise the
        // connect-failure dialog is shown and the socket is left unassigned.
        if (success) {
            activeServerSocket = socket
        } else {
            notifyConnectFailed()
        }
    }

    private fun notifyConnectFailed() {
        showExitDialog("远程调试连接失败，请检查网络后重试")
    }

    private fun notifyDisconnected() {
        showExitDialog("远程调试连接已断开")
    }

    /**
     * Shows at most one dialog at a time, and nothing once hostActivity is null, which
     * stopRemoteDebug sets below.
     */
    private fun showExitDialog(content: String) {
        hostActivity?.let {
            if (exitDialogShowing) {
                return
            }
            // Set before stopRemoteDebug, which clears hostActivity; the captured activity it is
            // still used for the dialog and the applet close.
            exitDialogShowing = true
            // 先停掉远程调试
            stopRemoteDebug()

            val dialog = AppDialog(it)
            dialog.setMessage(content)
            dialog.setTitle("确定退出小程序？")
            dialog.setPositiveButton(R.string.fin_applet_confirm, object : AppDialog.OnConfirmListener {
                override fun onConfirm(result: String?, isActive: Boolean) {
                    // On confirm, the applet closes after 250 ms, then after another 1000 ms the
                    // host is asked over AIDL to finish the running applet for the current app id.
                    MainHandler.getHandler().postDelayed({
                        it.closeApplet()
                        MainHandler.getHandler().postDelayed({
                            it.invokeAidlServerApi("finishRunningApplet") {
                                try {
                                    finishRunningApplet(AppletManager.AppConfigManager.getAppId())
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                }
                            }
                        }, 1000L)
                    }, 250L)
                }
            })
            dialog.setNegativeButton(R.string.fin_applet_cancel, null)
            // Dismissal from either button clears the flag, so a later debug session can show the
            // dialog again.
            dialog.setOnDismissListener {
                exitDialogShowing = false
            }
            // Not cancelable, so the dialog ends only through its confirm or cancel button.
            dialog.setCancelable(false)

            dialog.show()
        }
    }

    private fun getConnector(): Connector? {
        return connector
    }
}
