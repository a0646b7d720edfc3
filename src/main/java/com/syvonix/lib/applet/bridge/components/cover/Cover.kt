/*
 * Contract for a cover: it exposes its content FrameLayout, adapter and optional parent cover,
 * accepts child covers, and holds CoverParams that can be replaced through updateCover, with
 * CoverCallback reporting touches.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

interface Cover<T : BaseCoverAdapter> {

    val contentView: FrameLayout

    val coverAdapter: T

    val parentCover: Cover<out BaseCoverAdapter>?

    fun addChildCover(cover: Cover<out BaseCoverAdapter>)

    var coverParams: CoverParams

    fun updateCover(params: CoverParams)

    interface CoverCallback {
        fun onCoverTouch(cover: Cover<out BaseCoverAdapter>, event: MotionEvent)
    }
}
