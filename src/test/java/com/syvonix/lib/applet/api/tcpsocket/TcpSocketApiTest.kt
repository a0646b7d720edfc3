/*
 * Drives the applet's TCP socket calls end to end against a real ServerSocket on 127.0.0.1. setUp
 * replaces the process-wide default ProxySelector so that a socket opened to REMOTE goes through
 * SOCKS to that server. In each connecting test, a background thread plays both the SOCKS server,
 * via answerSocks, and the remote peer. Connect, message and close results arrive as service
 * events after the bridge call returns, so the tests wait on them with idleUntil. tearDown must
 * put the original selector back, because it is global to the JVM.
 */
package com.syvonix.lib.applet.api.tcpsocket

import android.util.Base64
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A TCP socket talking to a loopback ServerSocket, called through the service bridge as the
 * applet's JS calls it. The API refuses loopback addresses, so the applet connects to a
 * documentation address (192.0.2.1) that the process's proxy setting sends, as SOCKS, to the
 * loopback server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class TcpSocketApiTest {

    private val support = AppletTestSupport()

    /**
     * Port 0 picks a free port, and a backlog of 1 is enough because each test accepts at most one
     * connection; JUnit builds a new instance for each test, so every test gets a fresh server.
     */
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))

    /**
     * Captured before setUp replaces the default, so both the fallback in select and tearDown
     * reach the JVM's own selector.
     */
    private val defaultProxySelector = ProxySelector.getDefault()

    @Before
    fun setUp() {
        support.forgetStoredApplets()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                return if (uri.scheme == "socket" && uri.host == REMOTE) {
                    listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", server.localPort)))
                } else {
                    defaultProxySelector.select(uri)
                }
            }

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }

    @After
    fun tearDown() {
        // The selector is process-wide, so leaving this test's selector in place would send later
        // REMOTE sockets to a closed port.
        ProxySelector.setDefault(defaultProxySelector)
        support.closeApplets()
        server.close()
    }

    @Test
    fun socketConnectsSendsReceivesAndCloses() {
        // Capacity 1 is enough because the peer thread hands over only the one four-byte message
        // it reads.
        val received = ArrayBlockingQueue<String>(1)
        Thread {
            server.accept().use { peer ->
                answerSocks(peer)
                val input = DataInputStream(peer.getInputStream())
                // readFully blocks until all four bytes of "ping" have arrived, so a message split
                // across TCP segments is still read whole.
                received.put(String(ByteArray(4).also { input.readFully(it) }))
                peer.getOutputStream().write("pong".toByteArray())
                // Blocks until the applet closes its end, which keeps the connection open so the
                // onClose checked later comes from closeTCPSocket and not from the peer.
                input.read()
            }
        }.start()
        val applet = support.launchApplet("demo-applet")
        // Every socket event goes to the service under a blank name; the address family is blank.
        val event = ""

        assertEquals("""{"errMsg":"createTCPSocket:ok"}""", applet.invoke("createTCPSocket", """{"socketId":"t1"}"""))
        assertEquals("""{"errMsg":"connectTCPSocket:ok"}""", applet.invoke("connectTCPSocket", """{"socketId":"t1","address":"$REMOTE","port":9000}"""))
        // connectTCPSocket only acknowledges the call; onConnect is posted later, so the test
        // idles until the first event exists.
        support.idleUntil { applet.serviceEvents(event).isNotEmpty() }
        assertEquals("onConnect", JSONObject(applet.serviceEvents(event).single()).getString("type"))

        val ping = Base64.encodeToString("ping".toByteArray(), Base64.NO_WRAP)
        assertEquals("""{"errMsg":"sendTCPMessage:ok"}""", applet.invoke("sendTCPMessage", """{"socketId":"t1","message":"$ping"}"""))
        // A poll with a timeout returns null and fails the assertion, instead of hanging, if the
        // bytes never reach the peer.
        assertEquals("ping", received.poll(10, TimeUnit.SECONDS))
        // Event 0 is onConnect, so the second event is the peer's "pong".
        support.idleUntil { applet.serviceEvents(event).size == 2 }
        val message = JSONObject(applet.serviceEvents(event)[1])
        assertEquals("onMessage", message.getString("type"))
        val payload = message.getJSONObject("payload")
        assertEquals("pong", String(Base64.decode(payload.getString("message"), Base64.DEFAULT)))
        assertEquals(REMOTE, payload.getJSONObject("remoteInfo").getString("address"))
        assertEquals("", payload.getJSONObject("remoteInfo").getString("family"))

        assertEquals("""{"errMsg":"closeTCPSocket:ok"}""", applet.invoke("closeTCPSocket", """{"socketId":"t1"}"""))
        support.idleUntil { applet.serviceEvents(event).any { JSONObject(it).getString("type") == "onClose" } }
    }

    @Test
    fun aCloseByThePeerClosesTheSocket() {
        // The peer closes right after the SOCKS handshake, so the applet reads end of stream and
        // reports onClose without any call from JS.
        Thread { server.accept().use { peer -> answerSocks(peer) } }.start()
        val applet = support.launchApplet("demo-applet")
        applet.invoke("createTCPSocket", """{"socketId":"t2"}""")
        applet.invoke("connectTCPSocket", """{"socketId":"t2","address":"$REMOTE","port":9000}""")

        support.idleUntil { applet.serviceEvents("").any { JSONObject(it).getString("type") == "onClose" } }
        applet.invoke("sendTCPMessage", """{"socketId":"t2","message":"AA=="}""")
        // After the peer's close the socket counts as unconnected, and a send is answered with an
        // error event that carries this text.
        support.idleUntil { applet.serviceEvents("").any { it.contains("send socket tcp not call accept or connect") } }
    }

    @Test
    fun loopbackAndReservedPortsAreRefused() {
        val applet = support.launchApplet("demo-applet")
        // Two local addresses and two ports on REMOTE; the expected messages show each one is
        // refused before any connection, so no server thread is started.
        val targets = listOf("127.0.0.1" to 9000, "0.0.0.0" to 9000, REMOTE to 1024, REMOTE to 8080)
        targets.forEachIndexed { i, (address, port) ->
            applet.invoke("createTCPSocket", """{"socketId":"r$i"}""")
            applet.invoke("connectTCPSocket", """{"socketId":"r$i","address":"$address","port":$port}""")
        }
        // Each target yields one event, so four events mean every connect has been answered.
        support.idleUntil { applet.serviceEvents("").size == targets.size }

        targets.forEachIndexed { i, (address, port) ->
            val error = applet.serviceEvents("").map { JSONObject(it) }.single { it.getString("socketId") == "r$i" }
            assertEquals("onError", error.getString("type"))
            assertEquals("connect fail: invalid address $address:$port", error.getJSONObject("payload").getString("errMsg"))
        }
    }

    /**
     * The SOCKS 5 handshake of java.net.Socket: no authentication, then CONNECT, answered as
     * granted; the socket then carries the applet's bytes.
     */
    private fun answerSocks(peer: Socket) {
        val input = DataInputStream(peer.getInputStream())
        val output = peer.getOutputStream()
        // The greeting is a version byte, then a count of offered methods followed by that many
        // method bytes, which are skipped.
        input.readByte()
        input.readFully(ByteArray(input.readUnsignedByte()))
        // Picks no authentication.
        output.write(byteArrayOf(5, 0))
        // The CONNECT request is read as a four-byte header, a four-byte IPv4 address and a
        // two-byte port, which fits the numeric REMOTE address.
        input.readFully(ByteArray(4 + 4 + 2))
        // The ten-byte reply grants the request; after it the stream carries plain application
        // data.
        output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
    }

    companion object {
        private const val REMOTE = "192.0.2.1"
    }
}
