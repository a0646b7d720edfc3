/*
 * Forwards each buffering update from a PlayerApi to the page as an onVideoProgress event on the
 * shared video event channel, carrying the player id and the reported percent.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.media.video.player.PlayerApi
import org.json.JSONObject

class BufferingProgressReporter(
    private val pageCore: PageView
) : PlayerApi.BufferingListener {

    // onVideoEvent
    override fun onBufferingUpdate(player: PlayerApi, percent: Int) {
        // The percent goes through unchanged on every callback, so repeated equal values still
        // reach the page as separate events.
        pageCore.notifySubscribeHandler(
            "custom_event_onVideoEvent", JSONObject()
                .put("eventName", "onVideoProgress")
                .put("videoPlayerId", player.getPlayerId())
                .put("buffered", percent).toString()
        )
    }

    companion object {

    }
}
