/*
 * Part of the STAND-INs for a map engine and WebRTC (README "Stand-ins"): the layer that
 * map/MapLayout.kt and webrtc/WebRTCLayout.kt share.
 */
package com.syvonix.lib.applet.bridge.component

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.bridge.component.nativeview.layoutParamsOf
import org.json.JSONObject

/**
 * Takes the page's insert, update and remove requests of one kind of component ({viewId,
 * position{left, top, width, height} in dp, ...}) and answers them as the component does, ok or
 * fail: an insert places a plain view tagged with its viewId, an update moves it to the position
 * given, a remove takes it away.
 */
abstract class StandInViewLayout(protected val activity: Activity, private val pageView: PageView) : FrameLayout(activity) {

    fun handleEvent(event: String, params: String?, callbackId: String?) {
        val json = try {
            JSONObject(params.orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }
        val viewId = json.optString("viewId")
        val view = if (viewId.isEmpty()) null else findViewWithTag<View>(viewId)
        val position = json.optJSONObject("position")
        val ok = when {
            event.startsWith("insert") -> (viewId.isNotEmpty() && view == null).also {
                if (it) addView(createView(event).apply { tag = viewId }, activity.layoutParamsOf(position ?: JSONObject()))
            }
            event.startsWith("remove") -> (view != null).also { if (it) removeView(view) }
            else -> (view != null).also {
                if (it && position != null) view!!.layoutParams = activity.layoutParamsOf(position)
            }
        }
        onViewsChanged()
        pageView.invokeCallbackHandler(callbackId, if (ok) apiOkString(event) else apiFailString(event))
    }

    /**
     * The plain view an insert event places.
     */
    protected abstract fun createView(event: String): View

    protected open fun onViewsChanged() {}
}
