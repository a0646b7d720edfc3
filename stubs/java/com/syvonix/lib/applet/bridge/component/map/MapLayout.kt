/*
 * STAND-IN for a map engine (README "Stand-ins"), which is outside this project.
 */
package com.syvonix.lib.applet.bridge.component.map

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.bridge.component.StandInViewLayout

/**
 * Takes the page's map requests (insert/update/updateMarkers/removeNativeMap) and answers them as
 * the map component does, showing a plain block with a word where each map would be. Markers are
 * accepted but not drawn. The layer shows only while it holds a map.
 */
class MapLayout(activity: Activity, pageView: PageView) : StandInViewLayout(activity, pageView) {

    override fun createView(event: String) = TextView(activity).apply {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD8))
        setText(R.string.fin_applet_map_stand_in)
    }

    override fun onViewsChanged() {
        visibility = if (childCount > 0) View.VISIBLE else View.GONE
    }
}
