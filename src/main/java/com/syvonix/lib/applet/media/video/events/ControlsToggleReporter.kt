/*
 * Relays the video view's control-bar toggle callback to the page as an onVideoControlsToggle
 * event, tagged with the player id and the new show flag.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.media.video.VideoView
import com.syvonix.lib.applet.media.video.player.PlayerContext
import org.json.JSONObject

class ControlsToggleReporter(
    private val pageCore: PageView
) : VideoView.ControlsListener {

    // onVideoEvent
    override fun onControlsToggle(player: PlayerContext, show: Boolean) {
        // The JSON is turned into a string before dispatch and goes out under the same channel
        // name that the other video reporters use.
        pageCore.notifySubscribeHandler(
            "custom_event_onVideoEvent", JSONObject()
                .put("eventName", "onVideoControlsToggle")
                .put("videoPlayerId", player.getPlayerId())
                .put("show", show).toString()
        )
    }
}
