/*
 * Text cover view that is its own content view. It passes its parameters to a TextCoverAdapter,
 * nests child covers as WRAP_CONTENT children, and turns touches into a single cover-touch
 * callback. A tap starts on DOWN, is dropped on CANCEL or on a move of more than 10 px on either
 * axis, and is reported on UP with the saved DOWN event. Without a callback, touches go to
 * FrameLayout's default handling.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

class CoverView(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0,
    private val callback: Cover.CoverCallback? = null
) : FrameLayout(context, attributeSet, defStyle), Cover<TextCoverAdapter> {

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: Cover.CoverCallback?
    ) : this(context, callback = callback) {
        if (parent is Cover<*>) {
            // A parent that is not a Cover leaves parentCover null.
            parentCover = parent as Cover<out BaseCoverAdapter>?
        }
        // Property initializers run before this body, so coverAdapter already exists when it is
        // attached here.
        coverAdapter.attach(parent, coverParams)
    }

    override var parentCover: Cover<out BaseCoverAdapter>? = null

    override fun addChildCover(cover: Cover<out BaseCoverAdapter>) {
        // A cover that is not a View is ignored.
        if (cover is View) addView(
            cover,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Reading this before it has been assigned throws.
     */
    override lateinit var coverParams: CoverParams

    /**
     * The view serves as both the cover and the frame the adapter draws into.
     */
    override val coverAdapter: TextCoverAdapter = TextCoverAdapter(context, this, this)

    override fun updateCover(coverParams: CoverParams) {
        coverAdapter.applyCoverParams(coverParams)
    }

    override val contentView: FrameLayout = this

    fun getCallback(): Cover.CoverCallback? = callback

    private var tapPending = false
    private var lastTouchEvent: MotionEvent? = null

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        getCallback()?.let { callback ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Each DOWN starts a new tap candidate.
                    tapPending = true
                    // A copy of the DOWN event is kept and later passed to onTap, so the tap reports
                    // the press position.
                    lastTouchEvent?.recycle()
                    lastTouchEvent = MotionEvent.obtain(event)
                }
                MotionEvent.ACTION_CANCEL -> {
                    tapPending = false
                }
                MotionEvent.ACTION_UP -> {
                    if (tapPending && lastTouchEvent != null) {
                        callback.onCoverTouch(this, lastTouchEvent!!)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val touch = lastTouchEvent
                    if (touch == null) tapPending = false
                    else if (abs(event.x - touch.x) > 10 || abs(event.y - touch.y) > 10) {
                        tapPending = false
                    }
                }
                else -> {
                }
            }
            // The gesture is consumed whenever a callback exists, so MOVE and UP keep arriving at
            // this view.
            return true
        }
        return super.onTouchEvent(event)
    }

}
