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

@RunWith(RobolectricTestRunner::class)
class AppletManagerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * A registry as a new process would make it, with empty caches (getOrCreate's singleton
     * would outlive this test's application).
     */
    private fun freshRegistry(): AppletManager =
        AppletManager::class.java.getDeclaredConstructor(Application::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(app, true)

    @Test
    fun appletReadsBackFromTheEncryptedFile() {
        val applet = FinApplet().apply {
            id = "applet-1"
            name = "Weather"
            version = "1.2.0"
            numberUsed = 3
        }
        freshRegistry().appletStore.save(applet)

        val read = freshRegistry().appletStore.get("applet-1")
        assertNotNull(read)
        assertEquals(Gson().toJson(applet), Gson().toJson(read))

        val file = app.filesDir.walk().single { it.isFile && it.name == "applet-1" }
        val text = file.readText()
        assertFalse(text.contains("Weather"))
        assertFalse(text.contains("\"id\""))
    }

    @Test
    fun usageIsRecordedOncePerAppletAndUser() {
        val store = freshRegistry().usedAppletStore
        val applet = FinApplet().apply { id = "applet-2" }
        applet.numberUsed = 1
        store.recordUsage(applet, "user-a")
        applet.numberUsed = 2
        store.recordUsage(applet, "user-a")
        store.recordUsage(applet, "user-b")

        val used = freshRegistry().usedAppletStore.readAll().orEmpty()
        assertEquals(listOf("user-a" to 2, "user-b" to 2), used.map { it.userId to it.numberUsed })
    }
}
