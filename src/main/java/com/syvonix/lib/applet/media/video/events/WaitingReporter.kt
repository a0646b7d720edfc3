/*
 * Watches player info callbacks and sends an onVideoWaiting page event for the buffering-start
 * code only; every other info code is ignored, and so is the extra value.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.media.video.player.PlayerApi
import org.json.JSONObject

class WaitingReporter(
    private val pageCore: PageView
) : PlayerApi.InfoListener {

    // onVideoEvent
    override fun onInfo(player: PlayerApi, what: Int, extra: Int) {
        // 701: buffering started
        if (what == 701) {
            val json = JSONObject()
                .put("eventName", "onVideoWaiting")
            json.put("videoPlayerId", player.getPlayerId())
            pageCore.notifySubscribeHandler(
                "custom_event_onVideoEvent",
                json.toString()
            )
        }
    }
}
