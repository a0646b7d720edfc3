package com.syvonix.lib.applet.bridge.component.webrtc

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.bridge.component.nativeview.layoutParamsOf
import org.json.JSONObject

/**
 * Stand-in: WebRTC (a media engine and camera/microphone devices) is outside this project. This
 * layer takes the page's WebRTC audio and video requests ({viewId, position{left, top, width,
 * height} in dp, ...}) and answers them as the component does, ok or fail, showing a plain block
 * with a word where each video would play; audio elements show nothing.
 */
class WebRTCLayout(private val activity: Activity, private val pageView: PageView) : FrameLayout(activity) {

    fun handleEvent(event: String, params: String?, callbackId: String?) {
        val json = try {
            JSONObject(params.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }
        val viewId = json.optString("viewId")
        val element = if (viewId.isEmpty()) null else findViewWithTag<View>(viewId)
        val position = json.optJSONObject("position")
        val ok = when (event) {
            "insertWebRTCAudio", "insertWebRTCVideo" -> (viewId.isNotEmpty() && element == null).also {
                if (it) addView(createElement(viewId, event), activity.layoutParamsOf(position ?: JSONObject()))
            }
            "removeWebRTCAudio", "removeWebRTCVideo" -> (element != null).also { if (it) removeView(element) }
            else -> (element != null).also {
                if (it && position != null) element!!.layoutParams = activity.layoutParamsOf(position)
            }
        }
        pageView.invokeCallbackHandler(callbackId, if (ok) apiOkString(event) else apiFailString(event))
    }

    private fun createElement(viewId: String, event: String) = TextView(activity).apply {
        tag = viewId
        if (event == "insertWebRTCVideo") {
            gravity = Gravity.CENTER
            setBackgroundColor(Color.DKGRAY)
            setTextColor(Color.WHITE)
            setText(R.string.fin_applet_webrtc_stand_in)
        }
    }
}
