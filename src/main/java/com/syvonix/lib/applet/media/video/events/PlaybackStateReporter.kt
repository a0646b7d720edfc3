/*
 * Translates player state changes into page video events, sending one JSON message per recognized
 * state and nothing for the rest. Every sent event gets the player id appended after the mapping.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.media.video.player.PlayerApi
import org.json.JSONObject

class PlaybackStateReporter(
    private val pageCore: PageView
) : PlayerApi.StateListener {

    // onVideoEvent
    override fun onStateChanged(player: PlayerApi, state: Int) {
        // Player state codes mapped to front-end event names; other states send nothing
        val json = when (state) {
            2 -> {
                JSONObject()
                    .put("eventName", "onVideoPreloadedMetaData")
            }
            // Size and duration are read from the player when this state arrives, and duration
            // goes from milliseconds to fractional seconds, so 12500 becomes 12.5.
            3 -> {
                JSONObject()
                    .put("eventName", "onVideoLoadedMetaData")
                    .put("width", player.getVideoWidth())
                    .put("height", player.getVideoHeight())
                    .put("duration", player.getVideoDuration() / 1000f)
            }
            4 -> {
                JSONObject()
                    .put("eventName", "onVideoPlay")
            }
            // Both codes send onVideoPause, so the page cannot tell them apart.
            5, 6 -> {
                JSONObject()
                    .put("eventName", "onVideoPause")
            }
            7 -> {
                JSONObject()
                    .put("eventName", "onVideoEnded")
            }
            else -> null
        }
        if (json != null) {
            // The id is added once here instead of in each branch.
            json.put("videoPlayerId", player.getPlayerId())
            pageCore.notifySubscribeHandler(
                "custom_event_onVideoEvent",
                json.toString()
            )
        }
    }
}
