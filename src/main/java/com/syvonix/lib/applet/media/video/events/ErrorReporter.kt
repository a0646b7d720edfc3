/*
 * Turns player error callbacks into onVideoError page events; only the message text and player id
 * are sent, while the numeric what and extra codes are dropped.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.media.video.player.PlayerApi
import org.json.JSONObject

class ErrorReporter(
    private val pageCore: PageView
) : PlayerApi.ErrorListener {

    override fun onError(player: PlayerApi, what: Int, extra: Int, message: String?) {
        // A null message leaves errMsg out of the event, because JSONObject.put removes the key
        // when given null.
        val errorEvent = JSONObject()
            .put("eventName", "onVideoError")
            .put("videoPlayerId", player.getPlayerId())
            .put("errMsg", message)
            .toString()
        pageCore.notifySubscribeHandler(
            "custom_event_onVideoEvent",
            errorEvent
        )
    }
}
