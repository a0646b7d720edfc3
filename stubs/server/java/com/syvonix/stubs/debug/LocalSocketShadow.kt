/*
 * STAND-IN for the device's local sockets (README "Stand-ins"): Robolectric has no unix sockets,
 * so android.net.LocalSocket can't reach the renderer's DevTools socket. This Robolectric shadow,
 * test scope, connects a LocalSocket to the loopback port bound to the socket's name (by a
 * stand-in such as DevToolsSocket); a name nobody bound is refused, as by the device.
 */
package com.syvonix.stubs.debug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

@Implements(LocalSocket::class)
class LocalSocketShadow {

    private val socket = Socket()

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        connect(endpoint, 0)
    }

    /**
     * Unlike Android's LocalSocket, the namespace is ignored and this overload connects instead of
     * throwing UnsupportedOperationException.
     */
    @Implementation
    fun connect(endpoint: LocalSocketAddress, timeout: Int) {
        val port = ports[endpoint.name] ?: throw IOException("Connection refused: ${endpoint.name}")
        socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout)
    }

    @Implementation
    fun getInputStream(): InputStream = socket.getInputStream()

    @Implementation
    fun getOutputStream(): OutputStream = socket.getOutputStream()

    @Implementation
    fun isConnected(): Boolean = socket.isConnected

    @Implementation
    fun isClosed(): Boolean = socket.isClosed

    @Implementation
    fun isInputShutdown(): Boolean = socket.isInputShutdown

    @Implementation
    fun isOutputShutdown(): Boolean = socket.isOutputShutdown

    @Implementation
    fun shutdownInput() {
        socket.shutdownInput()
    }

    @Implementation
    fun shutdownOutput() {
        socket.shutdownOutput()
    }

    @Implementation
    fun setSoTimeout(timeout: Int) {
        socket.soTimeout = timeout
    }

    @Implementation
    fun getSoTimeout(): Int = socket.soTimeout

    @Implementation
    fun close() {
        socket.close()
    }

    companion object {

        private val ports = ConcurrentHashMap<String, Int>()

        fun bind(name: String, port: Int) {
            ports[name] = port
        }

        fun unbind(name: String) {
            ports.remove(name)
        }
    }
}
