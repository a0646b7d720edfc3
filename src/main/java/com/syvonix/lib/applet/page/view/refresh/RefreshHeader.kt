/*
 * Declares what RefreshLayout needs from a header: size and timing queries, plus lifecycle and
 * scroll callbacks that each receive the layout.
 */
package com.syvonix.lib.applet.page.view.refresh

interface RefreshHeader {
    fun getHeaderHeight(): Int
    fun getMaxDragHeight(): Int
    fun getReboundDuration(): Long

    fun getRefreshDelay(): Long

    fun onReset(refreshLayout: RefreshLayout)

    fun onPrepare(refreshLayout: RefreshLayout)

    fun onRefresh(refreshLayout: RefreshLayout)

    fun onComplete(refreshLayout: RefreshLayout, success: Boolean)

    fun onScroll(refreshLayout: RefreshLayout, offset: Int, percent: Float, isDragging: Boolean)
}
