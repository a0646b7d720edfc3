/*
 * Tests the video player stack at two levels: PlayerContext driven directly with a FinPlayer over
 * Android's MediaPlayer, and the page bridge's insertVideoPlayer and operateVideoPlayer calls on a
 * launched applet. Robolectric's ShadowMediaPlayer supplies the media for URLs registered with a
 * 60 s duration. The main looper is idled after commands so that posted work and state callbacks
 * run. Page-level results are read from the scripts recorded on the page WebView, filtered by
 * videoEvents. The cast test drives the cast sheet UI and then inspects the DLNA handler.
 */
package com.syvonix.lib.applet.media.video.player

import android.net.Uri
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.main.AppletTestSupport
import com.syvonix.lib.applet.main.RecordingWebViewShadow
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.media.video.server.FinPlayer
import com.syvonix.lib.applet.media.video.server.VideoServerState
import com.syvonix.lib.applet.media.video.server.android.AndroidMediaPlayerFactory
import com.syvonix.lib.applet.modules.base.BaseActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class PlayerContextTest {

    private val support = AppletTestSupport()

    @Before
    fun forgetStoredApplets() = support.forgetStoredApplets()

    @After
    fun closeApplets() = support.closeApplets()

    @Test
    fun commandsDriveThePlayerAndStatesComeBackWithItsId() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val src = "https://example.com/v.mp4"
        // Registers the URL with the shadow player; its 60 000 ms duration is checked at the end.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(activity, Uri.parse(src), null),
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        )
        VideoServerState.start()
        // The player id given here is the prefix of each recorded state.
        val player = PlayerContext(activity, FinPlayer(activity, "video-2", AndroidMediaPlayerFactory()))
        val states = mutableListOf<String>()
        player.addPlayerListener(object : PlayerApi.StateListener {
            override fun onStateChanged(player: PlayerApi, state: Int) {
                states.add("${player.getPlayerId()}:$state")
            }
        })

        player.loadSource(src)
        // Loading finishes on the main looper, so the looper is idled before prepare.
        shadowOf(Looper.getMainLooper()).idle()
        player.prepare()
        player.dispatchJsCommand(JSONObject().put("type", "seek").put("position", 12))
        shadowOf(Looper.getMainLooper()).idle()
        player.dispatchJsCommand(JSONObject().put("type", "pause"))
        shadowOf(Looper.getMainLooper()).idle()

        // the relays are registered once the first source is loading, so "1" is not seen
        assertEquals(listOf("video-2:0", "video-2:2", "video-2:3", "video-2:4", "video-2:5"), states)
        // The seek position is in seconds, so 12 becomes 12 000 ms.
        assertEquals(12_000, player.getBufferPosition())
        assertEquals(60_000, player.getVideoDuration())
    }

    /** The engine takes a second to seek, as a device does, while the player's ticks run on. */
    @Test
    fun aSeekReportsThePositionItReached() {
        // Every MediaPlayer created while this listener is set takes 1000 ms to finish a seek.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.setSeekDelay(1000) }
        try {
            val page = support.launchApplet("demo-applet").currentPageView
            val src = "https://example.com/long.mp4"
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page.context, Uri.parse(src), null), ShadowMediaPlayer.MediaInfo(60_000, 0))
            insertVideoPlayer(page, """{"videoPlayerId":"v3","src":"$src"}""")
            support.pageBridge(page).invoke("operateVideoPlayer", """{"videoPlayerId":"v3","type":"play"}""", "2")
            support.idle()

            support.pageBridge(page).invoke("operateVideoPlayer", """{"videoPlayerId":"v3","type":"seek","position":12}""", "3")
            // 1500 ms covers the 1000 ms seek delay, so the seek has completed before the events
            // are read.
            support.idleFor(1500)

            val seeked = videoEvents(page, "onVideoSeeked").single()
            // There is exactly one seeked event, and it reports 12, the target, not a position
            // sampled by the ticks during the delay.
            assertEquals("12", Regex("\"position\":([0-9.]+)").find(seeked)!!.groupValues[1])
        } finally {
            // Reset in finally so that players in later tests seek without delay even if an
            // assertion failed.
            ShadowMediaPlayer.setCreateListener(null)
        }
    }

    @Test
    fun playingASourceThatCantBeReadAnswersTheErrorOnce() {
        val page = support.launchApplet("demo-applet").currentPageView
        insertVideoPlayer(page, """{"videoPlayerId":"v1","src":"videos/missing.mp4"}""")
        // inserting loads the source already
        assertEquals(1, videoEvents(page, "onVideoError").size)

        support.pageBridge(page).invoke("operateVideoPlayer", """{"videoPlayerId":"v1","type":"play"}""", "2")
        support.idle()

        // The play call adds a second error, yet its own callback still reports ok.
        assertEquals(2, videoEvents(page, "onVideoError").size)
        assertTrue(support.recording(page.pageWebView).scripts.any { it.contains("operateVideoPlayer:ok") })
    }

    @Test
    fun theCastSheetListsTheRendererAndChoosingItCastsTheVideo() {
        val page = support.launchApplet("demo-applet").currentPageView
        val src = "https://example.com/clip.mp4"
        insertVideoPlayer(page, """{"videoPlayerId":"v2","src":"$src","title":"Clip"}""")
        val player = support.findView(page, VideoPlayer::class.java)!!

        // Opens the cast sheet through the player's cast button, which is found by its text.
        support.textView(player, page.context.getString(R.string.fin_applet_cast_pop_cast)).performClick()
        support.idleFor(1500)
        // Picks the renderer listed in the latest dialog by its label.
        support.textView(ShadowDialog.getLatestDialog().window!!.decorView, "Stand-in renderer").performClick()
        // Leaves time for casting to start before the handler is inspected.
        support.idleFor(2500)

        val renderer = DLNACastHandlerHelper.getDLNACastHandler()
        // The handler received the inserted video's src.
        assertEquals(src, renderer.video?.path)
        assertTrue(renderer.isPlaying)
        // the controller's ticks leave the renderer's position to it
        assertEquals(0L, renderer.position)
        val state = support.textView(player, page.context.getString(R.string.fin_applet_cast_state_casting))
        // The player shows its casting label once the video is being cast.
        assertEquals(View.VISIBLE, state.visibility)
    }

    private fun insertVideoPlayer(page: PageView, options: String) {
        // Uses callback id 1; idling lets the insert, and the source load it starts, run.
        support.pageBridge(page).invoke("insertVideoPlayer", options, "1")
        support.idle()
    }

    /**
     * Keeps only the scripts that dispatch the video event and contain the given event name.
     */
    private fun videoEvents(page: PageView, name: String): List<String> =
        support.recording(page.pageWebView).scripts.filter { it.contains("custom_event_onVideoEvent") && it.contains(name) }
}
