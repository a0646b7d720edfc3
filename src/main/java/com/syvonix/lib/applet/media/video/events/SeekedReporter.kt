package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.media.video.player.PlayerApi
import org.json.JSONObject

class SeekedReporter(
    private val pageCore: PageView
) : PlayerApi.SeekListener {

    // onVideoEvent
    override fun onSeekComplete(player: PlayerApi) {
        // The playback position after the seek, in fractional seconds: 2999 ms is sent as 2.999.
        pageCore.notifySubscribeHandler(
            "custom_event_onVideoEvent", JSONObject()
                .put("eventName", "onVideoSeeked")
                .put("videoPlayerId", player.getPlayerId())
                .put("position", player.getCurrentPosition() / 1000f).toString()
        )
    }
}
