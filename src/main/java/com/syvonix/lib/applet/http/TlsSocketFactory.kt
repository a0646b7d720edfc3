/*
 * An SSLSocketFactory that wraps the default socket factory of a TLS SSLContext. Every
 * createSocket overload delegates to that factory and passes the resulting socket through
 * configureSocket before returning it. Cipher suite queries are forwarded unchanged.
 */
package com.syvonix.lib.applet.http

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * The constructor declares these exceptions because SSLContext.getInstance and init can throw
 * them.
 */
class TlsSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() :
    SSLSocketFactory() {

    private val delegate: SSLSocketFactory

    private val enabledProtocols = arrayOf("TLSv1.2")

    init {
        val sc = SSLContext.getInstance("TLS")
        // Null arguments make the context use the platform's default key managers, trust managers
        // and random source.
        sc.init(null, null, null)
        delegate = sc.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        // Layers TLS over the already connected socket s; autoClose sets whether closing the TLS
        // socket also closes s.
        return delegate.createSocket(s, host, port, autoClose).configureSocket()
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        return delegate.createSocket(host, port).configureSocket()
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        return delegate.createSocket(host, port, localHost, localPort).configureSocket()
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        return delegate.createSocket(host, port).configureSocket()
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return delegate.createSocket(address, port, localAddress, localPort).configureSocket()
    }

    private fun Socket.configureSocket(): Socket {
        return this
    }

}
