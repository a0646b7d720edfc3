package com.syvonix.lib.applet.sdk.api

import android.app.Activity

/**
 * Lets the host app take over actions of the applet pages.
 */
interface IAppletProcessHandler {

    /**
     * Returns true when the host handled the click, so the built-in menu is not shown.
     */
    fun onNavigationBarMoreButtonClicked(activity: Activity, appId: String): Boolean
}
