/*
 * Lets OkHttp speak HTTP and WebSocket to local abstract sockets. buildDebugUrl puts the socket
 * name in the URL's host, and lookup gives that host a loopback address so resolution succeeds.
 * Each createSocket variant then returns a LocalSocketAdapter that connects by host name, never by
 * address or port, so one factory serves any debugger socket name.
 */
package com.syvonix.lib.applet.remotedebug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import okhttp3.Dns
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * Reaches the local DevTools endpoints of the process (abstract unix sockets such as
 * "webview_devtools_remote_<pid>") through OkHttp: the socket name is the URL's host, which this
 * resolves to a placeholder address and connects as a local socket.
 */
class Connector : SocketFactory(), Dns {

    /**
     * For example ("webview_devtools_remote_12", "devtools", "page", "3") gives
     * "ws://webview_devtools_remote_12/devtools/page/3"; kind "json" is fetched over http.
     */
    fun buildDebugUrl(debuggerId: String, kind: String, type: String?, pageId: String?): String {
        val scheme = if (kind == "json") "http" else "ws"
        return "$scheme://$debuggerId/" + listOfNotNull(kind, type, pageId).joinToString("/")
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // getByAddress keeps hostname as the address's host name. That name is what
        // createSocket(InetAddress, ...) and the adapter's connect read back through hostName and
        // hostString, so the loopback bytes are never used to connect.
        return listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 1)))
    }

    /**
     * The socket is unconnected, and the caller's later connect picks the socket name from the
     * endpoint.
     */
    override fun createSocket(): Socket = LocalSocketAdapter()

    override fun createSocket(host: String, port: Int): Socket {
        // createUnresolved keeps host as a bare name, so no lookup happens before the local
        // connect.
        return LocalSocketAdapter().also { it.connect(InetSocketAddress.createUnresolved(host, port)) }
    }

    /**
     * The local address and port are ignored, as they are in the InetAddress variant below.
     */
    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return createSocket(host, port)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        return createSocket(host.hostName, port)
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return createSocket(address.hostName, port)
    }

    /**
     * A java.net.Socket over a LocalSocket, connected to the abstract socket named by the host.
     */
    private class LocalSocketAdapter : Socket() {

        private val localSocket = LocalSocket()
        private var closed = false

        override fun connect(endpoint: SocketAddress) {
            connect(endpoint, 0)
        }

        override fun connect(endpoint: SocketAddress, timeout: Int) {
            // Only an InetSocketAddress is accepted, and only its host string names the abstract
            // socket; the port plays no part.
            val name = (endpoint as? InetSocketAddress)?.hostString ?: throw IOException("unsupported address $endpoint")
            localSocket.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT))
        }

        override fun getInputStream(): InputStream = localSocket.inputStream

        override fun getOutputStream(): OutputStream = localSocket.outputStream

        override fun isConnected(): Boolean = localSocket.isConnected

        /**
         * closed reflects only this adapter's own close() call, not the state of the underlying
         * LocalSocket.
         */
        override fun isClosed(): Boolean = closed

        override fun isInputShutdown(): Boolean = localSocket.isInputShutdown

        override fun isOutputShutdown(): Boolean = localSocket.isOutputShutdown

        override fun shutdownInput() {
            localSocket.shutdownInput()
        }

        override fun shutdownOutput() {
            localSocket.shutdownOutput()
        }

        override fun setSoTimeout(timeout: Int) {
            localSocket.soTimeout = timeout
        }

        override fun getSoTimeout(): Int = localSocket.soTimeout

        override fun close() {
            closed = true
            localSocket.close()
        }
    }
}
