/*
 * Plays inner audio contexts and voices through the service bridge and checks the onInnerAudio
 * events they send to the service. Before each playback, sound registers a media file with
 * ShadowMediaPlayer so that the shadow player can prepare it. events reads only the scripts
 * recorded after a given index, so each test sees just its own events.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Inner audio contexts and voices, played through the service bridge; their players report back
 * as onInnerAudio events to the service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class InnerAudioTest {

    private val support = AppletTestSupport()

    private lateinit var applet: AppletTestSupport.LaunchedApplet

    @Before
    fun launchApplet() {
        support.forgetStoredApplets()
        applet = support.launchApplet("demo-applet")
    }

    @After
    fun closeApplets() = support.closeApplets()

    /**
     * A 10 s sound at finfile://name that the (shadow) player can prepare.
     */
    private fun sound(name: String): String {
        val path = applet.activity.mAppConfig.getFinFileAbsolutePath(applet.activity, "finfile://$name")
        // Registers 10,000 ms as the duration and 0 ms as the preparation delay, so the player
        // prepares at once and reports 10.0 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        return path
    }

    private fun events(from: Int): List<JSONObject> = applet.serviceEvents("onInnerAudio", from).map { JSONObject(it) }

    @Test
    fun innerAudioContextReportsPlayAndPause() {
        sound("tmp_song.mp3")
        // The count of scripts before the calls marks where this test's events begin.
        val from = applet.serviceScripts.size
        val create = """{"method":"create","innerAudioContextId":"a1","data":{"src":"finfile://tmp_song.mp3"}}"""
        assertEquals("""{"errMsg":"innerAudio:ok"}""", applet.invoke("innerAudio", create))
        applet.invoke("innerAudio", """{"method":"play","innerAudioContextId":"a1","data":{"src":"finfile://tmp_song.mp3"}}""")
        // Lets the playing sound advance for 500 ms before it is paused.
        support.idleFor(500)
        applet.invoke("innerAudio", """{"method":"pause","innerAudioContextId":"a1"}""")

        val methods = events(from).map { it.getString("method") }
        // The first four events must come in exactly this order.
        assertEquals(listOf("onWaiting", "onTimeUpdate", "onCanplay", "onPlay"), methods.take(4))
        assertEquals("onPause", methods.dropWhile { it != "onPause" }.first())
        // The last time update comes after the pause, so it reports paused true and the full 10 s
        // duration.
        val update = events(from).last { it.getString("method") == "onTimeUpdate" }
        assertEquals("a1", update.getString("innerAudioContextId"))
        assertEquals(10.0, update.getJSONObject("data").getDouble("duration"), 0.0)
        assertEquals(true, update.getJSONObject("data").getBoolean("paused"))
    }

    @Test
    fun aVoiceStopsAtItsDuration() {
        val path = sound("tmp_voice.amr")
        val from = applet.serviceScripts.size

        // The voice is given a duration of 2, against a 10 s sound; idling 3000 ms lets that
        // duration end the voice.
        assertEquals("""{"errMsg":"playVoice:ok"}""", applet.invoke("playVoice", """{"filePath":"finfile://tmp_voice.amr","duration":2}"""))
        support.idleFor(3000)

        // A voice's events use its absolute file path as the context id.
        val voice = events(from).filter { it.getString("innerAudioContextId") == path }.map { it.getString("method") }
        assertTrue(voice.indexOf("onPlay") >= 0)
        assertTrue(voice.indexOf("onStop") > voice.indexOf("onPlay"))
        assertEquals("""{"errMsg":"stopVoice:ok"}""", applet.invoke("stopVoice"))
        // pauseVoice fails once no voice is playing.
        assertEquals("""{"errMsg":"pauseVoice:fail"}""", applet.invoke("pauseVoice"))
    }
}
