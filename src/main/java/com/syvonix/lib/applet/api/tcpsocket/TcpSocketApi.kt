/*
 * Dispatches the four TCP socket events from the host to a TcpSocketManager that is created on
 * first use. Each handler turns the manager's nullable String into either fail (when a message is
 * returned) or onSuccess(null). For connect and send, success only means the task was queued.
 * Their real results arrive later as separate events sent by the manager. onDestroy closes every
 * socket the manager holds.
 */
package com.syvonix.lib.applet.api.tcpsocket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class TcpSocketApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    private lateinit var tcpSocketManager: TcpSocketManager

    companion object {
        private const val TAG = "TCPSocketModule"
    }

    private fun createSocket(socketId: String, callback: ICallback) {
        tcpSocketManager.createSocket(socketId)?.let {
            fail(callback = callback, message = it)
            return
        }
        callback.onSuccess(null)
    }

    private fun closeSocket(socketId: String, param: JSONObject, callback: ICallback) {
        tcpSocketManager.closeSocket(socketId)?.let {
            fail(callback = callback, message = it)
            return
        }
        callback.onSuccess(null)
    }

    private fun connectSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val address = param.optString("address")
        // A missing port becomes -1. That value fails connect's port check on the worker thread,
        // so it is reported as an onError event with code -4, not through this callback.
        val port = param.optInt("port", -1)
        tcpSocketManager.connectSocket(socketId, address, port)?.let {
            fail(callback, it)
            return
        }
        callback.onSuccess(null)
    }

    private fun sendMessage(socketId: String, param: JSONObject, callback: ICallback) {
        if (param.isNull("message")) {
            return
        }
        val message = param.optString("message")
        // The caller sends Base64 text, which mirrors the Base64 encoding TcpSocket applies to the
        // data it receives.
        val bytes = Base64.decode(message, Base64.DEFAULT)
        tcpSocketManager.sendMessage(socketId, bytes)?.let {
            fail(callback, it)
            return
        }
        callback.onSuccess(null)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:$event, param:$param")
        // The manager is created lazily, so onDestroy has nothing to close if no event ever
        // arrived.
        if (!::tcpSocketManager.isInitialized) {
            tcpSocketManager = TcpSocketManager(activity)
        }
        val socketId = param.optString("socketId")

        // Events that match no branch are ignored, and the callback is not called for them.
        when (event) {
            "createTCPSocket" -> {
                createSocket(socketId, callback)
            }
            "connectTCPSocket" -> {
                connectSocket(socketId, param, callback)
            }
            "sendTCPMessage" -> {
                sendMessage(socketId, param, callback)
            }
            "closeTCPSocket" -> {
                closeSocket(socketId, param, callback)
            }
        }
    }

    override fun onDestroy() {
        if (::tcpSocketManager.isInitialized) {
            tcpSocketManager.closeAll()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "createTCPSocket",
            "connectTCPSocket",
            "sendTCPMessage",
            "closeTCPSocket"
        )
    }

}
