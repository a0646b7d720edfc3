/*
 * Reports each playback time tick to the page as an onVideoTimeUpdate event, converting both the
 * current position and the duration from milliseconds to seconds.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.media.video.player.PlayerApi
import org.json.JSONObject

class TimeUpdateReporter(
    private val pageCore: PageView
) : PlayerApi.TimeUpdateListener {

    // onVideoEvent
    override fun onTimeUpdate(player: PlayerApi, currentTime: Int, duration: Int) {
        // Float division keeps the fraction, so 1500 ms becomes 1.5 rather than 1.
        val timeEvent = JSONObject()
            .put("eventName", "onVideoTimeUpdate")
            .put("duration", duration / 1000f)
            .put("currentTime", currentTime / 1000f)
            .put("videoPlayerId", player.getPlayerId())
            .toString()
        pageCore.notifySubscribeHandler(
            "custom_event_onVideoEvent",
            timeEvent
        )
    }

    companion object {

    }
}
