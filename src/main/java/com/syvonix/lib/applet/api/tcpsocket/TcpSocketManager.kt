/*
 * Holds the TcpSocket instances for one activity in a list looked up by socketId, and acts as
 * their Callback. Public methods return null on success or an error message that the caller passes
 * to fail. Connect and send run on a thread pool shared by all managers, because connect blocks
 * for the whole life of a connection. Socket events are moved to the UI thread, turned into JSON
 * with a type, the socketId and, for errors and messages, a payload, and then passed to
 * notifyServiceSubscribeHandler.
 */
package com.syvonix.lib.applet.api.tcpsocket

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TcpSocketManager(private val activity: FinAppHomeActivity) : TcpSocket.Callback {

    companion object {
        /**
         * A cached pool starts a new thread whenever none is idle, so each connected socket holds
         * one thread until its receive loop ends.
         */
        private val executorService: ExecutorService by lazy { Executors.newCachedThreadPool() }
    }
    private val tcpSockets: MutableList<TcpSocket> by lazy { mutableListOf<TcpSocket>() }

    private fun notExistMessage(socketId: String): String {
        return "TCP Socket with socketId $socketId does not exist"
    }

    /**
     * The closed socket stays in the list, so a later createSocket with the same id still fails
     * with "already exist".
     */
    fun closeSocket(socketId: String): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            socket.close()
        } else {
            return notExistMessage(socketId)
        }
        return null
    }

    fun createSocket(socketId: String): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket == null) {
            tcpSockets.add(TcpSocket(socketId, this))
        } else {
            return "TCP Socket with socketId $socketId already exist"
        }
        return null
    }

    fun sendMessage(socketId: String, data: ByteArray): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            // Only the queuing happens here. Write failures come back later as onError events, not
            // as a return value.
            executorService.execute {
                socket.send(data)
            }
        } else {
            return notExistMessage(socketId)
        }
        return null
    }

    fun connectSocket(socketId: String, address: String, port: Int): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            // This task occupies its pool thread through the entire receive loop.
            executorService.execute {
                socket.connect(address, port)
            }
        } else {
            return notExistMessage(socketId)
        }
        return null
    }

    override fun onError(socketId: String, errMsg: String?, errCode: Int) {
        // Every callback posts to the UI thread, so events are delivered in the order the socket
        // threads raised them.
        activity.runOnUiThread {
            val json = JSONObject()
                    .put("type", "onError")
                    .put("socketId", socketId)
                    .put("payload", JSONObject()
                            .put("errMsg", errMsg ?: "")
                            .put("errCode", errCode))
                    .toString()
            activity.notifyServiceSubscribeHandler("", json, 0)
        }
    }

    override fun onMessage(socketId: String, info: JSONObject) {
        activity.runOnUiThread {
            val json = JSONObject()
                    .put("type", "onMessage")
                    .put("socketId", socketId)
                    .put("payload", info)
                    .toString()
            activity.notifyServiceSubscribeHandler("", json, 0)
        }
    }

    override fun onClosed(socketId: String) {
        activity.runOnUiThread {
            val json = JSONObject()
                    .put("type", "onClose")
                    .put("socketId", socketId)
                    .toString()
            activity.notifyServiceSubscribeHandler("", json, 0)
        }
    }

    override fun onConnected(socketId: String) {
        activity.runOnUiThread {
            val json = JSONObject()
                    .put("type", "onConnect")
                    .put("socketId", socketId)
                    .toString()
            activity.notifyServiceSubscribeHandler("", json, 0)
        }
    }

    /**
     * This uses closeSocket rather than close, so no onClose events are sent. Clearing the list
     * lets the same ids be created again.
     */
    fun closeAll() {
        tcpSockets.forEach {
            it.closeSocket()
        }
        tcpSockets.clear()
    }

}
