/*
 * Exercises the applet's file transfer calls against an OkHttp MockWebServer bound to 127.0.0.1.
 * setUp starts the server, and each test launches the demo applet and passes the server's origin
 * to allowDomains before calling. The server serves its responses in the order they were enqueued.
 * Most calls go through applet.invoke; the abort test calls the service bridge directly with
 * callback ids, so the download runs while the test acts. The refusal tests check requestCount to
 * show that a rejected path never reaches the network.
 */
package com.syvonix.lib.applet.api.upload

import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * `downloadFile` from a loopback server with its progress events, and `taskAbort` of a running
 * download, called through the service bridge as the applet's JS calls them; `downloadFile` of a
 * page's H5 layer; `uploadFile` of the applet's files.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class DownloadFileApiTest {

    private val support = AppletTestSupport()

    private val server = MockWebServer()

    /**
     * A getter rather than a stored value, since the port is only read after setUp has started the
     * server.
     */
    private val baseUrl
        get() = "http://127.0.0.1:${server.port}"

    @Before
    fun setUp() {
        support.forgetStoredApplets()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        support.closeApplets()
        server.shutdown()
    }

    @Test
    fun downloadReportsProgressAndAbortStopsARunningTask() {
        // 32 KiB of bytes cycling through every byte value, so a wrong offset or a truncated file
        // fails assertArrayEquals.
        val content = ByteArray(32 * 1024) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(content)))
        // Served to the second request: 64 KiB released 4096 bytes every 250 ms, that is 16 chunks
        // over about four seconds, which leaves time to abort mid-body.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(64 * 1024))).throttleBody(4096, 250, TimeUnit.MILLISECONDS))
        val applet = support.launchApplet("demo-applet")
        applet.allowDomains(baseUrl)

        val done = JSONObject(applet.invoke("downloadFile", """{"url":"$baseUrl/files/a.bin","taskId":"d1"}"""))
        assertEquals(200, done.getInt("statusCode"))
        val tempFilePath = done.getString("tempFilePath")
        assertTrue(tempFilePath.startsWith("finfile://tmp_"))
        assertArrayEquals(content, File(applet.activity.mAppConfig.getFinFileAbsolutePath(support.app, tempFilePath)).readBytes())
        val last = JSONObject(applet.serviceEvents("onTaskProgressUpdate").last())
        assertEquals("d1", last.getString("taskId"))
        assertEquals(100, last.getInt("progress"))
        // totalBytesWritten of the last event equals the whole body, 32768 bytes.
        assertEquals(content.size, last.getInt("totalBytesWritten"))

        val bridge = support.serviceBridge(applet.serviceWebView)
        // Scripts recorded so far are skipped, so events from d1 can't satisfy the waits below.
        val from = applet.serviceScripts.size
        // Called through the bridge with callback id 900, the download answers asynchronously, so
        // the test can send taskAbort while it runs.
        bridge.invoke("downloadFile", """{"url":"$baseUrl/files/b.bin","taskId":"d2"}""", "900")
        // A first progress event shows the body is being read before the abort is sent.
        support.idleUntil { applet.serviceEvents("onTaskProgressUpdate", from).isNotEmpty() }
        bridge.invoke("taskAbort", """{"type":"downloadFile","taskId":"d2"}""", "901")
        val prefix = "javascript:ServiceJSBridge.invokeCallbackHandler(900,"
        support.idleUntil { applet.serviceScripts.any { it.startsWith(prefix) } }
        // The callback script wraps the JSON answer as invokeCallbackHandler(900,…), so stripping
        // the prefix and the closing parenthesis leaves the JSON.
        val aborted = applet.serviceScripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")")
        // Aborted while the body is read, the download answers a plain failure.
        assertEquals("""{"errMsg":"downloadFile:fail"}""", aborted)
        // Progress below 100 shows the transfer stopped before the throttled body ended.
        assertTrue(JSONObject(applet.serviceEvents("onTaskProgressUpdate", from).last()).getInt("progress") < 100)
    }

    @Test
    fun aFilePathOutsideTheUserDataFolderIsRefused() {
        val applet = support.launchApplet("demo-applet")
        applet.allowDomains(baseUrl)

        // One path names a folder other than usr and the other climbs out of usr with ..; both
        // must be refused.
        for (filePath in listOf("finfile://store/a.bin", "finfile://usr/../a.bin")) {
            val answer = JSONObject(applet.invoke("downloadFile", """{"url":"$baseUrl/a.bin","filePath":"$filePath"}"""))
            assertEquals("downloadFile:fail permission denied, open $filePath", answer.getString("errMsg"))
        }
        // No request reached the server, so the check happens before any download starts.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun uploadSendsTheAppletsFileButNotTheHostsPrivateData() {
        server.enqueue(MockResponse().setBody("stored"))
        val applet = support.launchApplet("demo-applet")
        applet.allowDomains(baseUrl)
        File(applet.activity.mAppConfig.getFinFileAbsolutePath(support.app, "finfile://tmp_a.txt")).writeText("applet data")

        val sent = JSONObject(applet.invoke("uploadFile", """{"url":"$baseUrl/up","filePath":"finfile://tmp_a.txt","name":"file"}"""))
        assertEquals("stored", sent.getString("data"))
        // The multipart request body contains the applet file's text.
        assertTrue(server.takeRequest().body.readUtf8().contains("applet data"))

        val secret = File(support.app.filesDir, "secret.txt").apply { writeText("host data") }
        val source = File(applet.activity.mAppConfig.getMiniAppSourcePath(support.app)).toPath()
        // The host's file is tried both as a file: URL and as a path relative to the mini app
        // source folder.
        for (filePath in listOf("file:$secret", source.relativize(secret.toPath()).toString())) {
            val answer = JSONObject(applet.invoke("uploadFile", """{"url":"$baseUrl/up","filePath":"$filePath","name":"file"}"""))
            assertEquals("uploadFile:fail permission denied, open $filePath", answer.getString("errMsg"))
        }
        // Only the first, allowed upload reached the server.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun anH5PageDownloadSendsItsHeader() {
        server.enqueue(MockResponse().setBody("h5"))
        val applet = support.launchApplet("demo-applet")
        applet.allowDomains(baseUrl)
        val layout = applet.currentPageView.htmlWebLayout

        val arg = """{"url":"$baseUrl/h5.txt","header":{"X-Token":"t1"}}"""
        // The H5 layer wraps the call as a name plus arg and answers through FinChatJSBridge under
        // callback id 5.
        layout.invoke("invokeMiniProgramAPI", """{"name":"downloadFile","arg":$arg}""", "5")
        val prefix = "javascript:FinChatJSBridge.invokeCallbackHandler(5,"
        val scripts = support.recording(layout.webView).scripts
        support.idleUntil { scripts.any { it.startsWith(prefix) } }
        assertEquals(200, JSONObject(scripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")")).getInt("statusCode"))
        // The header given in arg reached the server unchanged.
        assertEquals("t1", server.takeRequest().getHeader("X-Token"))
    }
}
