package com.syvonix.lib.applet.ui.swipeback

import android.app.Activity
import com.syvonix.lib.applet.bridge.AppPage
import com.syvonix.lib.applet.utils.ActivityUtils

/**
 * Follows a page's swipe-back gesture: the keyboard closes when it starts, and a finished swipe
 * leaves the page as the back key does.
 */
class PageLifecycleHelper(private val page: AppPage) {

    fun onSwipeBackStarted() {
        (page.context as? Activity)?.let { ActivityUtils.hideSoftInput(it) }
    }

    /**
     * Goes through onBackPressed so the page leaves as it does on the back key; a context that
     * isn't an Activity ignores it.
     */
    fun onSwipeBackFinished() {
        (page.context as? Activity)?.onBackPressed()
    }
}
