/*
 * Checks two stores of the AppletManager registry. appletStore writes a FinApplet to a file in
 * which its name and its JSON keys do not appear as plain text, yet it reads back field for field.
 * usedAppletStore keeps one usage record per applet and user.
 */
package com.syvonix.lib.applet.db.filestore

import android.app.Application
import com.google.gson.Gson
import com.syvonix.lib.applet.db.entity.FinApplet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppletManagerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun appletReadsBackFromTheEncryptedFile() {
        val applet = FinApplet().apply {
            id = "applet-1"
            name = "Weather"
            version = "1.2.0"
            numberUsed = 3
        }
        val registry = AppletManager.getOrCreate(app)
        registry.appletStore.save(applet)

        // read from the file, past the store's cache
        val read = registry.appletStore.loadWithCache("applet-1", true)
        assertNotNull(read)
        // Comparing the Gson JSON of both objects makes every serialized field take part, not only
        // the id.
        assertEquals(Gson().toJson(applet), Gson().toJson(read))

        // The registry keeps the application of its first call, which may be an earlier test's,
        // so its file is looked for in every Robolectric data folder.
        val file = File(System.getProperty("java.io.tmpdir")).listFiles { dir -> dir.name.startsWith("robolectric") }!!
            .flatMap { dir -> dir.walk().filter { it.isFile && it.name == "applet-1" && it.parentFile.name == "applet" }.toList() }
            .maxBy { it.lastModified() }
        val text = file.readText()
        registry.appletStore.remove("applet-1")
        // Neither a field value nor a JSON key appears in the file, so it is not plain Gson JSON.
        assertFalse(text.contains("Weather"))
        assertFalse(text.contains("\"id\""))
    }

    @Test
    fun usageIsRecordedOncePerAppletAndUser() {
        val store = AppletManager.getOrCreate(app).usedAppletStore
        val applet = FinApplet().apply { id = "applet-2" }
        applet.numberUsed = 1
        store.recordUsage(applet, "user-a")
        applet.numberUsed = 2
        // The second call for user-a replaces its record's count instead of adding a record, and
        // user-b's record takes the applet's count of 2 at the time of its call. The expected list
        // also fixes user-a's record before user-b's.
        store.recordUsage(applet, "user-a")
        store.recordUsage(applet, "user-b")

        val used = store.readAll().orEmpty().filter { it.id == "applet-2" }
        assertEquals(listOf("user-a" to 2, "user-b" to 2), used.map { it.userId to it.numberUsed })
    }
}
