package com.syvonix.lib.applet.bridge.component.map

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
 * Stand-in: a map engine is outside this project. This layer takes the page's map requests
 * ({viewId, position{left, top, width, height} in dp, markers, ...}) and answers them as the map
 * component does, ok or fail, showing a plain block with a word where each map would be. Markers
 * are accepted but not drawn.
 */
class MapLayout(private val activity: Activity, private val pageView: PageView) : FrameLayout(activity) {

    fun handleEvent(event: String, params: String?, callbackId: String?) {
        val json = try {
            JSONObject(params.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }
        val viewId = json.optString("viewId")
        val map = if (viewId.isEmpty()) null else findViewWithTag<View>(viewId)
        val position = json.optJSONObject("position")
        val ok = when (event) {
            "insertNativeMap" -> (viewId.isNotEmpty() && map == null).also {
                if (it) addView(createMap(viewId), activity.layoutParamsOf(position ?: JSONObject()))
            }
            "updateNativeMap" -> (map != null).also {
                if (it && position != null) map!!.layoutParams = activity.layoutParamsOf(position)
            }
            "removeNativeMap" -> (map != null).also { if (it) removeView(map) }
            else -> map != null
        }
        visibility = if (childCount > 0) View.VISIBLE else View.GONE
        pageView.invokeCallbackHandler(callbackId, if (ok) apiOkString(event) else apiFailString(event))
    }

    private fun createMap(viewId: String) = TextView(activity).apply {
        tag = viewId
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD8))
        setText(R.string.fin_applet_map_stand_in)
    }
}
