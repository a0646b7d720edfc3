package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.media.video.player.PlayerApi
import org.json.JSONObject

class SeekedReporter(
    private val pageCore: PageView
) : PlayerApi.SeekListener {

    // onVideoEvent
    override fun onSeekComplete(player: PlayerApi) {
        // position comes from getBufferPosition with integer division, so 2999 ms is sent as 2.
        pageCore.notifySubscribeHandler(
            "custom_event_onVideoEvent", JSONObject()
                .put("eventName", "onVideoSeeked")
                .put("videoPlayerId", player.getPlayerId())
                .put("position", player.getBufferPosition() / 1000).toString()
        )
    }
}
