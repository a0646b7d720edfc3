package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.media.video.VideoPlayer

/**
 * Shows one VideoPlayer at a time over the whole activity: the view, found by its tag (the
 * player id), moves into the content view and goes back to its place on exit.
 */
object FullScreenManager {

    private class Entry(
        val playerId: String,
        val view: VideoPlayer,
        val parent: ViewGroup,
        val index: Int,
        val layoutParams: ViewGroup.LayoutParams,
        val orientation: Int
    )

    private var entry: Entry? = null

    /**
     * direction 90 or -90 turns the screen to landscape, any other value to portrait.
     */
    fun enterFullScreen(activity: Activity, position: Int, playerId: String, direction: Int) {
        // Only one player can be full screen at a time, so a second request first puts the current
        // player back.
        if (entry != null) exitFullScreen(activity)
        val view = activity.window.decorView.findViewWithTag<View>(playerId) as? VideoPlayer ?: return
        val parent = view.parent as? ViewGroup ?: return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The slot, layout params and requested orientation are recorded before the view is
        // removed, so that exit can restore each of them.
        entry = Entry(playerId, view, parent, parent.indexOfChild(view), view.layoutParams, activity.requestedOrientation)
        parent.removeView(view)
        content.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activity.requestedOrientation = when (direction) {
            90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        view.playerContext.getPlayer().setFullScreen(true)
    }

    fun exitFullScreen(activity: Activity) {
        val current = entry ?: return
        // Cleared before the view moves, so a second exit call finds nothing to do.
        entry = null
        (current.view.parent as? ViewGroup)?.removeView(current.view)
        // The index is capped at the child count because the parent may have lost children
        // meanwhile, and addView rejects an index past the end.
        current.parent.addView(current.view, current.index.coerceAtMost(current.parent.childCount), current.layoutParams)
        activity.requestedOrientation = current.orientation
        current.view.playerContext.getPlayer().setFullScreen(false)
    }

    fun isFullScreen(position: Int, playerId: String): Boolean {
        // Only the player id is compared.
        return entry?.playerId == playerId
    }
}
