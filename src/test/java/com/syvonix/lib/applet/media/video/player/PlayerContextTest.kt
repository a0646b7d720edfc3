package com.syvonix.lib.applet.media.video.player

import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.syvonix.lib.applet.media.video.server.FinPlayer
import com.syvonix.lib.applet.media.video.server.VideoServerState
import com.syvonix.lib.applet.media.video.server.android.AndroidMediaPlayerFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerContextTest {

    @Test
    fun commandsDriveThePlayerAndStatesComeBackWithItsId() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val src = "https://example.com/v.mp4"
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(activity, Uri.parse(src), null),
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        )
        VideoServerState.start()
        val player = PlayerContext(activity, FinPlayer(activity, "video-2", AndroidMediaPlayerFactory()))
        val states = mutableListOf<String>()
        player.addPlayerListener(object : PlayerApi.StateListener {
            override fun onStateChanged(player: PlayerApi, state: Int) {
                states.add("${player.getPlayerId()}:$state")
            }
        })

        player.loadSource(src)
        shadowOf(Looper.getMainLooper()).idle()
        player.prepare()
        player.dispatchJsCommand(JSONObject().put("type", "seek").put("position", 12))
        shadowOf(Looper.getMainLooper()).idle()
        player.dispatchJsCommand(JSONObject().put("type", "pause"))
        shadowOf(Looper.getMainLooper()).idle()

        // the relays are registered once the first source is loading, so "1" is not seen
        assertEquals(listOf("video-2:0", "video-2:2", "video-2:3", "video-2:4", "video-2:5"), states)
        assertEquals(12_000, player.getBufferPosition())
        assertEquals(60_000, player.getVideoDuration())
    }
}
