/*
 * Shows or hides the tab item at the given index, doing nothing when the page is null.
 */
package com.syvonix.lib.applet.api.navigation

import com.syvonix.lib.applet.bridge.AppPage

internal class TabBarVisibilityCallback(private val appPage: AppPage?, private val visibility: Boolean) : Function1<Int, Unit> {

    override fun invoke(index: Int) {
        appPage?.setTabBarItemVisible(index, visibility)
    }
}
