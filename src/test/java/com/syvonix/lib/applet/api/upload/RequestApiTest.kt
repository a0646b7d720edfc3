package com.syvonix.lib.applet.api.upload

import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress

/**
 * `request` to a loopback server, called through the service bridge as the applet's JS calls it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class RequestApiTest {

    private val support = AppletTestSupport()

    private val server = MockWebServer()

    /**
     * This is a getter because the port is known only after the server starts in setUp.
     */
    private val baseUrl
        get() = "http://127.0.0.1:${server.port}"

    @Before
    fun setUp() {
        support.forgetStoredApplets()
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        support.closeApplets()
        server.shutdown()
    }

    @Test
    fun requestPostsTheDataAndAnswersWithTheResponse() {
        // The response is queued before the call; MockWebServer answers requests in order from its
        // queue.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"greeting":"hello"}"""))
        val applet = support.launchApplet("demo-applet")
        applet.allowDomains(baseUrl)

        val params = JSONObject().put("url", "$baseUrl/api/greet").put("method", "POST").put("taskId", "t1")
            .put("header", JSONObject().put("content-type", "application/json").put("X-Trace", "7"))
            .put("data", """{"name":"Ada"}""")
        val answer = JSONObject(applet.invoke("request", params.toString()))

        assertEquals("request:ok", answer.getString("errMsg"))
        assertEquals(200, answer.getInt("statusCode"))
        // The response data comes back as a string, so it is parsed again.
        assertEquals("hello", JSONObject(answer.getString("data")).getString("greeting"))
        assertEquals("application/json", answer.getJSONObject("header").getString("Content-Type"))
        // A headers event goes to the service carrying the taskId from the params.
        val headersEvent = JSONObject(applet.serviceEvents("onTaskHeadersReceived").single())
        assertEquals("t1", headersEvent.getString("taskId"))
        // takeRequest waits for and returns the first request the server received.
        val recorded = server.takeRequest()
        assertEquals("POST /api/greet HTTP/1.1", recorded.requestLine)
        assertEquals("""{"name":"Ada"}""", recorded.body.readUtf8())
        assertEquals("7", recorded.getHeader("X-Trace"))
        // The request carries a browser-style User-Agent, even though none was set in the params.
        assertTrue(recorded.getHeader("User-Agent")!!.startsWith("Mozilla/5.0 (Linux; Android"))
    }

    @Test
    fun aServerOutsideTheRuntimeDomainsIsNotReached() {
        val applet = support.launchApplet("demo-applet")

        assertEquals("""{"errMsg":"request:fail url not in domain list"}""", applet.invoke("request", """{"url":"$baseUrl/api"}"""))
        // Allowing another host does not open this one.
        applet.allowDomains("http://example.test")
        assertEquals("""{"errMsg":"request:fail url not in domain list"}""", applet.invoke("request", """{"url":"$baseUrl/api"}"""))
        // a host that only begins with an allowed one is another host
        applet.allowDomains("http://127.0.0")
        assertEquals("""{"errMsg":"request:fail url not in domain list"}""", applet.invoke("request", """{"url":"$baseUrl/api"}"""))
        // No request reached the server, so every refusal happened before connecting.
        assertEquals(0, server.requestCount)
    }
}
