package com.syvonix.lib.applet.page.view.refresh

/**
 * A layout that refreshes its content when pulled down, as its header sees it.
 */
interface RefreshLayout {
    fun isRefreshing(): Boolean

    fun setRefreshing(refreshing: Boolean)

    fun finishRefresh()
}
