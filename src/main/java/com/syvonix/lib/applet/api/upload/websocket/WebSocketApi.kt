/*
 * Serves WebSocket events from applet code by checking each request and handing the connection
 * work to a SocketManager created for this activity. createSocketTask checks the scheme and the
 * configured socket domain before connecting, closeSocket limits the close code, and
 * sendSocketMessage sends text or Base64-decoded bytes. A null result from the manager counts as
 * success, and any string is passed to fail.
 */
package com.syvonix.lib.applet.api.upload.websocket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.JsonArrayConverter
import com.syvonix.lib.applet.ui.util.isWebSocketUrl
import okio.ByteString
import org.json.JSONObject

class WebSocketApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    private lateinit var webSocketManager: SocketManager

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("WebSocketModule", "invoke event:$event, param:$param")
        // The manager is built on the first event of any kind, before the when, because
        // closeSocket and sendSocketMessage use webSocketManager without checking it.
        if (!::webSocketManager.isInitialized) {
            webSocketManager = SocketManager(activity)
        }
        when (event) {
            "createSocketTask" -> {
                createSocketTask(param, callback)
            }
            "closeSocket" -> {
                closeSocket(param, callback)
            }
            "sendSocketMessage" -> {
                sendSocketMessage(param, callback)
            }
        }
    }

    override fun onDestroy() {
        // If no event ever arrived, reading the lateinit property would throw, so this check
        // guards closeAll.
        if (::webSocketManager.isInitialized) {
            webSocketManager.closeAll()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("createSocketTask", "closeSocket", "sendSocketMessage")
    }

    private fun createSocketTask(param: JSONObject, callback: ICallback) {

        // Without a domain checker the task fails with a plain onFail before any URL check.
        val finAppConfig = AppletManager.AppConfigManager.getDomainChecker()
        if (finAppConfig == null) {
            callback.onFail()
            return
        }
        val url = param.optString("url")
        // A non-WebSocket scheme is reported as an illegal domain carrying the URL, without
        // consulting the checker.
        if (!url.isWebSocketUrl()) {
            illegalDomain(callback, url)
            return
        }

        var result = finAppConfig.checkSocketDomain(url)
        if (result.isLegal()) {
            val socketId = param.optString("socketId")
            val header = param.optJSONObject("header")
            val protocols = param.optJSONArray("protocols")
            // A missing timeout reads as 0 and a missing header as null; protocols goes through
            // toStringList before connect.
            val timeout = param.optLong("timeout")
            try {
                val errorMsg =
                    webSocketManager.connect(socketId, url, header, JsonArrayConverter.toStringList(protocols), timeout)
                // connect returns null on success and an error string otherwise; for a thrown
                // exception its message is used, or an empty string when it has none.
                if (errorMsg == null) {
                    callback.onSuccess(null)
                } else {
                    fail(callback, errorMsg)
                }
            } catch (e: Exception) {
                val errorMsg = e.message
                fail(callback, errorMsg ?: "")
            }
        } else {
            illegalDomain(callback, "createSocketTask", result)
        }
    }

    private fun closeSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        // A missing code defaults to 1000 and so passes the check below; for example, 1001 fails
        // while 3500 passes.
        val code = param.optInt("code", 1000)
        // Only the normal close code or an application-defined code is accepted
        if (code == 1000 || 3000 <= code && code <= 4999) {
            val reason = param.optString("reason")
            val errorMsg = webSocketManager.closeSocket(socketId, code, reason)
            if (errorMsg == null) {
                // The code and reason are stored for socketId only after closeSocket reported no
                // error.
                webSocketManager.putSocket(socketId, CloseInfo(code, reason))
                callback.onSuccess(null)
            } else {
                fail(callback, errorMsg)
            }
        } else {
            fail(callback, "closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999")
        }
    }

    private fun sendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        val isBase64 = param.optBoolean("isBase64")
        val errorMsg: String?
        if (isBase64) {
            // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which fails the
            // call and returns before anything is sent.
            val decode = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                fail(callback, "sendSocketMessage:fail ${e.message ?: ""}")
                return
            }
            // The whole decoded array, from offset 0 to its full length, is sent as binary data.
            errorMsg = webSocketManager.sendBytes(socketId, ByteString.of(decode, 0, decode.size))
        } else {
            errorMsg = webSocketManager.sendMessage(socketId, data)
        }
        if (errorMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errorMsg)
        }
    }

}
