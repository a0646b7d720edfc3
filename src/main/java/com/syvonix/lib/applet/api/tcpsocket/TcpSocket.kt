/*
 * Wraps one outbound TCP connection named by socketId and reports its results through Callback
 * rather than by return values or exceptions. connect checks the port and the resolved address,
 * opens a blocking Socket, and then runs receiveLoop on the same thread, so it returns only when
 * the stream ends or fails. The manager therefore runs it on a worker thread. The connected flag
 * is set by notifyConnected and cleared by close, and it controls whether send and close proceed.
 * Each received chunk is Base64-encoded and wrapped in JSON with address details before onMessage
 * is called.
 */
package com.syvonix.lib.applet.api.tcpsocket

import android.util.Base64
import com.syvonix.lib.applet.client.FinAppTrace
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException

class TcpSocket(val socketId: String, private val callback: Callback) {

    companion object {
        private const val TAG = "TCPSocket"
    }

    /**
     * These methods run on whichever thread called connect, send or close, so implementations must
     * switch threads themselves if they need to.
     */
    interface Callback {
        fun onClosed(socketId: String)
        fun onError(socketId: String, errMsg: String?, errCode: Int)
        fun onMessage(socketId: String, info: JSONObject)
        fun onConnected(socketId: String)
    }

    private var socket: Socket? = null
    private var connected = false
    /**
     * The list is empty, so only the two range checks in connect reject ports.
     */
    private val forbiddenPorts: IntArray by lazy {
        IntArray(0)
    }

    private fun notifyClosed() {
        callback.onClosed(socketId)
    }

    private fun notifyError(errMsg: String, errCode: Int) {
        callback.onError(socketId, errMsg, errCode)
    }

    private fun notifyConnected() {
        connected = true
        callback.onConnected(socketId)
    }

    /**
     * This closes the stream without clearing connected or firing onClosed. Closing the socket
     * makes a blocked read in receiveLoop throw.
     */
    fun closeSocket() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
    }

    fun connect(address: String, portNumber: Int) {
        if (connected) {
            notifyError("this socket tcp has already connected", -1)
            return
        }
        // 仅允许1024以上、不在禁用列表且不在8000..8100之间的端口
        if (portNumber <= 1024 || forbiddenPorts.contains(portNumber) || (portNumber in 8000..8100)) {
            FinAppTrace.d(TAG, "")
            // For example, ports 1024 and 8050 are rejected here with code -4, while 1025 and 8101
            // pass.
            notifyError("connect fail: invalid address $address:$portNumber", -4)
            return
        }

        // A lookup failure reports code 1 and returns without onClosed, because no socket was
        // opened.
        val inetAddress = try {
            InetAddress.getByName(address)
        } catch (e: Exception) {
            FinAppTrace.d(TAG, "connect fail: 无法解析ip地址")
            notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
            return
        }
        val isLanIp = inetAddress.isLoopbackAddress || inetAddress.isAnyLocalAddress
        if (isLanIp) { //回环地址禁止通信
            FinAppTrace.d(TAG, "")
            notifyError("connect fail: invalid address $address:$portNumber", -4)
            return
        }

        try {
            // This constructor connects and blocks until the connection succeeds or throws.
            val socket = Socket(inetAddress, portNumber)
            this.socket = socket
            val remoteAddress = socket.inetAddress
            val localAddress = socket.localAddress
            //禁止本机IP之间通信
            if (remoteAddress.hostAddress == localAddress.hostAddress) {
                FinAppTrace.d(TAG, "connect fail: 禁止与本机IP通信")
                notifyError("connect socket fail: Connection refused", -2)
                notifyClosed()
                return
            }
            // The flag is set before receiveLoop starts, so send works while this thread is
            // blocked reading.
            notifyConnected()
            receiveLoop(socket)
        } catch (e: Exception) {
            // Ports above 65535 pass the earlier checks and fail here. For example, 70000 reports
            // code 2.
            if (e is IllegalArgumentException) {
                notifyError("invalid port \"$portNumber\"", 2)
            } else if (e is UnknownHostException) {
                FinAppTrace.d(TAG, "connect fail: 未知Host")
                notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
            } else {
                notifyError("connect socket fail: ${e.message}", -2)
            }
            // Every failure in this block reports its error first and then onClosed.
            notifyClosed()
        }
    }

    private fun receiveLoop(socket: Socket) {
        val remoteAddress = socket.inetAddress
        val remoteType = if (remoteAddress is Inet4Address) "" else ""
        val remotePort = socket.port
        val localAddress = socket.localAddress
        val localType = if (localAddress is Inet4Address) "" else ""
        val localPort = socket.localPort

        val input = try {
            socket.getInputStream()
        } catch (e: Exception) {
            notifyError("recv socket fail: ${e.message}", -2)
            return
        }
        // The buffer is reused for every read. A large message can arrive split across several
        // onMessage events of at most 4096 bytes each.
        var playload = ByteArray(4096)
        try {
            while (true) {
                val numberOfBytesReceived = input.read(playload)
                // At end of stream an error with code -2 is reported first, then close() clears
                // connected and sends onClosed.
                if (numberOfBytesReceived == -1) {//connection close
                    notifyError("recv socket fail: " +
                            "remote socket ${this.socketId} closed", -2)
                    close()
                    return
                }

                // Only the first numberOfBytesReceived bytes are encoded, because bytes past that
                // point are left over from earlier reads.
                val data = Base64.encodeToString(playload, 0, numberOfBytesReceived, Base64.NO_WRAP)
                val info = JSONObject()
                    .put("message", data)
                    .put(
                        "remoteInfo", JSONObject()
                            .put("address", remoteAddress.hostAddress)
                            .put("port", remotePort)
                            .put("family", remoteType)
                            .put("size", numberOfBytesReceived)
                    )
                    .put(
                        "localInfo", JSONObject()
                            .put("address", localAddress.hostAddress)
                            .put("port", localPort)
                            .put("family", localType)
                    )
                    .put("size", numberOfBytesReceived)
                callback.onMessage(socketId, info)
            }
        } catch (e: Exception) {
            try {
                // close() clears connected before closing the stream, so the read exception caused
                // by a local close is not reported as an error.
                if (connected) {
                    notifyError("recv socket fail: ${e.message}", -2)
                }
            } catch (e: Exception) {
                notifyError("recv socket fail: ${e.message}", -2)
            }
        }
    }

    fun send(data: ByteArray) {
        if (!connected) {
            notifyError("send socket tcp not call accept or connect", -1)
            return
        }
        val socket = socket
        if (socket != null) {
            try {
                // The whole array is written on the calling thread. Nothing happens if no socket
                // was ever opened.
                socket.getOutputStream().write(data)
            } catch (e: Exception) {
                notifyError("send socket fail: ${e.message}", -2)
            }
        }
    }

    fun close() {
        if (!connected) {
            notifyError("close socket tcp not call bind or connect", -1)
            return
        }
        // The flag is cleared before closing so the receive thread's resulting exception stays
        // silent.
        connected = false
        closeSocket()
        notifyClosed()
    }
}
