/*
 * Keeps the WebSocketClient instances for one FinAppHomeActivity and relays their events to it as
 * JSON through notifyServiceSubscribeHandler. connect, sendMessage, sendBytes and closeSocket find
 * a client by socketId and return null on success or an error text. Each client callback is posted
 * to the UI thread before it touches socketMap or notifies the activity. socketMap holds close
 * info registered with putSocket. While an id has an entry, that entry's code and reason replace
 * the ones reported on close, and error events for that id are held back. Entries go away when a
 * client reports removal, or on closeAll.
 */
package com.syvonix.lib.applet.api.upload.websocket

import com.syvonix.lib.applet.main.FinAppHomeActivity
import okio.ByteString

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

class SocketManager(
    private val activity: FinAppHomeActivity,
) : WebSocketClient.SocketCallback {

    /**
     * This list is searched by socketId. Since connect first removes any client with the same
     * socketId, that id stays in the list at most once.
     */
    private val clients by lazy { mutableListOf<WebSocketClient>() }
    /**
     * Entries here override what onSocketClose reports for an id, and stop its onSocketError from
     * being forwarded.
     */
    private var socketMap = ConcurrentHashMap<String, CloseInfo>()

    fun closeAll() {
        // Every client is closed with the normal code 1000 before both collections are emptied.
        clients.forEach { it.close(1000, "applet destroy") }
        clients.clear()
        socketMap.clear()
    }

    /**
     * 记录 socket close 的信息
     */
    fun putSocket(socketId: String, bean: CloseInfo) {
        socketMap[socketId] = bean
    }

    /**
     * 获取socket close 的信息，若没有则返回正常关闭的对象
     */
    private fun String.getSocketOrDefault(): CloseInfo {
        // When the id has no entry, this falls back to code 1000 with an empty reason.
        return socketMap[this] ?: CloseInfo(1000, "")
    }

    /**
     * 是否存在已记录 CloseInfo 的 socket
     */
    private fun String.hasSocket(): Boolean {
        return socketMap.containsKey(this)
    }

    /**
     * 移除已记录 CloseInfo 的 socket
     */
    private fun String.removeSocket() {
        socketMap.remove(this)
    }

    fun connect(
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long?
    ): String? {
        var client = clients.firstOrNull { it.socketId == socketId }
        if (client == null) {
            client = WebSocketClient(socketId, this)
        } else {
            clients.remove(client)
            client.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        }
        // A non-null result is a failure message and the client is left out of the list.
        // WebSocketClient.connect as shown returns null, so the client is added.
        client.connect(url, header, protocols, timeout)?.let {
            return@connect it
        }
        clients.add(client)
        return null
    }

    override fun onSocketOpen(socketId: String, header: JSONObject) {
        activity.runOnUiThread {
            val json = JSONObject()
            json.put("socketId", socketId)
            json.put("header", header)
            activity.notifyServiceSubscribeHandler("onSocketOpen", json.toString(), 0)
        }
    }

    override fun onSocketError(socketId: String, errCode: Int, errMsg: String) {
        activity.runOnUiThread {
            val errInfo = JSONObject().put(
                "errCode",
                errCode
            ).put("errMsg", errMsg)
            // Errors are forwarded only for ids without a recorded CloseInfo.
            if (!socketId.hasSocket()) {
                activity.notifyServiceSubscribeHandler("onSocketError", errInfo.toString(), 0)
            }
        }
    }

    override fun onSocketRemoved(socketId: String) {
        activity.runOnUiThread {
            // This is posted after the close and error posts that onFailure makes first, so the
            // entry is still present when those run.
            socketId.removeSocket()
        }
    }

    override fun onSocketMessage(socketId: String, data: String) {
        activity.runOnUiThread {
            val json = JSONObject()
            json.put("socketId", socketId)
            json.put("data", data)
            activity.notifyServiceSubscribeHandler("onSocketMessage", json.toString(), 0)
        }
    }

    override fun onSocketMessageBytes(socketId: String, data: ByteString) {
        activity.runOnUiThread {
            val json = JSONObject()
            json.put("socketId", socketId)
            // Binary frames go out as base64 text, and isBase64 tells the
            // receiver how to read it.
            json.put("data", data.base64())
            json.put("isBase64", true)
            activity.notifyServiceSubscribeHandler("onSocketMessage", json.toString(), 0)
        }
    }

    /**
     * Returns null on success. It returns "failed to send" when the client's send gives false,
     * which includes the case where the client has no socket yet.
     */
    fun sendMessage(socketId: String, data: String): String? {
        val client = clients.firstOrNull { it.socketId == socketId }
        return if (client == null) {
            "WebSocket with socketId $socketId does not exist"
        } else if (client.send(data)) {
            null
        } else {
            "failed to send"
        }
    }

    fun sendBytes(socketId: String, data: ByteString): String? {
        val client = clients.firstOrNull { it.socketId == socketId }
        return if (client == null) {
            "WebSocket with socketId $socketId does not exist"
        } else if (client.sendBytes(data)) {
            null
        } else {
            "failed to send"
        }
    }

    fun closeSocket(socketId: String, code: Int, reason: String?): String? {
        val client = clients.firstOrNull { it.socketId == socketId }
        return if (client == null) {
            "WebSocket with socketId $socketId does not exist"
        } else {
            // The client is dropped before closing, so even a failed close leaves the id unknown
            // to later sends and closes.
            clients.remove(client)
            if (client.close(code, reason)) {
                null
            } else {
                "failed to close"
            }
        }
    }

    override fun onSocketClose(socketId: String, code: Int, reason: String?) {
        activity.runOnUiThread {
            val json = JSONObject()
            json.put("socketId", socketId)
            // A recorded CloseInfo for this id replaces the code and reason that the client
            // reported.
            if (socketId.hasSocket()) {
                socketId.getSocketOrDefault().apply {
                    json.put("code", this.code)
                    json.put("reason", this.reason)
                }
            } else {
                json.put("code", code)
                json.put("reason", reason)
            }
            activity.notifyServiceSubscribeHandler("onSocketClose", json.toString(), 0)
        }
    }
}
