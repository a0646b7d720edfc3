package com.syvonix.lib.applet.api.file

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
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The file system APIs, called through the service bridge as the applet's JS calls them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class FileModuleTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun writtenFileIsReadBackWithItsInfo() {
        val applet = support.launchApplet("demo-applet")

        assertEquals("writeFile:ok", errMsg(applet.invoke("writeFile", """{"filePath":"finfile://usr/notes/a.txt","data":"hello"}""")))
        val read = JSONObject(applet.invoke("readFile", """{"filePath":"finfile://usr/notes/a.txt","encoding":"utf8"}"""))
        assertEquals("readFile:ok", read.getString("errMsg"))
        assertEquals("hello", read.getString("data"))
        val info = JSONObject(applet.invoke("getFileInfo", """{"filePath":"finfile://usr/notes/a.txt"}"""))
        // The size is 5, the byte count of "hello" in UTF-8.
        assertEquals(5, info.getInt("size"))
        // The digest is compared as the lowercase hex string the API reports for those five bytes.
        assertEquals("5d41402abc4b2a76b9719d911017c592", info.getString("digest"))
        val local = applet.activity.mAppConfig.getUserDataFileAbsolutePath(applet.activity, "finfile://usr/notes/a.txt")
        assertEquals("readFileByUrl:ok", errMsg(applet.invoke("readFileByUrl", """{"url":"file://$local"}""")))
        val secret = File(support.app.filesDir, "secret.txt").apply { writeText("host data") }
        // The host's files folder lies in its private data but outside the applet folder. This URL
        // uses the single-slash "file:/..." form, and the failure text repeats it as given.
        assertEquals("readFileByUrl:fail permission denied, open file:$secret", errMsg(applet.invoke("readFileByUrl", """{"url":"file:$secret"}""")))
    }

    @Test
    fun unzipMakesTheFoldersItsFilesNeed() {
        val applet = support.launchApplet("demo-applet")
        val zip = File(applet.activity.mAppConfig.getUserDataFileAbsolutePath(applet.activity, "finfile://usr/pack.zip"))
        zip.parentFile!!.mkdirs()
        // the zip lists no entry for the folder
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("docs/a.txt"))
            it.write("nested".toByteArray())
        }

        // The out folder does not exist either, so unzip must create out/docs from the entry name
        // alone.
        assertEquals("unzip:ok", errMsg(applet.invoke("unzip", """{"zipFilePath":"finfile://usr/pack.zip","targetPath":"finfile://usr/out"}""")))
        val read = JSONObject(applet.invoke("readFile", """{"filePath":"finfile://usr/out/docs/a.txt","encoding":"utf8"}"""))
        assertEquals("nested", read.getString("data"))
    }

    @Test
    fun renameMovesAFileAndRecursiveRmdirRemovesItsFolder() {
        val applet = support.launchApplet("demo-applet")
        applet.invoke("writeFile", """{"filePath":"finfile://usr/d/sub/a.txt","data":"x"}""")

        assertEquals("rename:ok", errMsg(applet.invoke("rename", """{"oldPath":"finfile://usr/d/sub/a.txt","newPath":"finfile://usr/d/b.txt"}""")))
        assertEquals("access:ok", errMsg(applet.invoke("access", """{"path":"finfile://usr/d/b.txt"}""")))
        // recursive is needed because d still holds sub, which the rename left empty.
        assertEquals("rmdir:ok", errMsg(applet.invoke("rmdir", """{"dirPath":"finfile://usr/d","recursive":true}""")))
        // accessSync is called on the bridge directly, and its answer comes back as the call's
        // nullable return value, hence the !! below.
        val sync = support.serviceBridge(applet.serviceWebView).invoke("accessSync", """{"path":"finfile://usr/d"}""")
        assertEquals("accessSync:fail no such file or directory finfile://usr/d", errMsg(sync!!))
    }

    /**
     * Pulls errMsg out of an answer; the asserts expect "<api>:ok" on success.
     */
    private fun errMsg(answer: String) = JSONObject(answer).getString("errMsg")
}
