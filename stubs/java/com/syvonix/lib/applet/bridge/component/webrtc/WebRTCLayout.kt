/*
 * STAND-IN for WebRTC (a media engine and camera/microphone devices; README "Stand-ins"), which
 * is outside this project.
 */
package com.syvonix.lib.applet.bridge.component.webrtc

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.bridge.component.StandInViewLayout

/**
 * Takes the page's WebRTC audio and video requests (insert/update/remove) and answers them as the
 * component does, showing a plain block with a word where each video would play; audio elements
 * show nothing.
 */
class WebRTCLayout(activity: Activity, pageView: PageView) : StandInViewLayout(activity, pageView) {

    override fun createView(event: String) = TextView(activity).apply {
        if (event == "insertWebRTCVideo") {
            gravity = Gravity.CENTER
            setBackgroundColor(Color.DKGRAY)
            setTextColor(Color.WHITE)
            setText(R.string.fin_applet_webrtc_stand_in)
        }
    }
}
