/*
 * Acts as a scrolling cover: one FrameLayout content view holds the child covers, and a
 * TextCoverAdapter applies the cover params. The second constructor links the parent cover, adds
 * the content view, then attaches the adapter to the parent with the params. When a callback is
 * set, it receives every dispatched event. onTouchEvent also reports a tap when a down and its up
 * stay within 10px of each other. Between events, the tap state is kept in touchValid and
 * downEvent.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

class CoverContainer constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val callback: TouchCallback? = null
) : ScrollView(context, attrs, defStyleAttr),
    Cover<TextCoverAdapter> {

    /**
     * This class never assigns it, so reading it before something else sets it throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var coverParams: CoverParams

    interface TouchCallback : Cover.CoverCallback {
        fun onDispatchTouch(cover: Cover<out BaseCoverAdapter>, event: MotionEvent)
        fun onTouchMove(cover: Cover<out BaseCoverAdapter>, event: MotionEvent)
    }

    override var parentCover: Cover<out BaseCoverAdapter>? = null

    private var touchValid = false
    private var downEvent: MotionEvent? = null
    /**
     * It is created during construction, so it already exists when the secondary constructor calls
     * attach.
     */
    override val coverAdapter: TextCoverAdapter = TextCoverAdapter(context, this, this)

    /**
     * The FrameLayout is built on first access: either by addView in the secondary constructor or
     * by addChildCover.
     */
    private val contentViewLazy = lazy {
        FrameLayout(context)
    }

    override val contentView by contentViewLazy

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: TouchCallback?
    ) : this(context, callback = callback) {
        // This stays null when the parent FrameLayout does not implement Cover.
        parentCover = parent as? Cover<out BaseCoverAdapter>
        // -1, -1 are MATCH_PARENT width and height, so the content view fills the scroll view.
        addView(contentView, -1, -1)
        coverAdapter.attach(parent, coverParams)
    }

    override fun addChildCover(cover: Cover<out BaseCoverAdapter>) {
        if (cover is View) {
            // -2, -2 are WRAP_CONTENT. A cover that is not a View is skipped without notice.
            contentView.addView(cover, -2, -2)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // The callback sees each event before normal dispatch, even ones the scroll view later
            // intercepts. The return value is left to super.
            callback?.onDispatchTouch(this, event)
        }
        return super.dispatchTouchEvent(event)
    }

    override fun updateCover(coverParams: CoverParams) {
        coverAdapter.applyCoverParams(coverParams)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Without a callback there is no tap tracking, and the scroll view handles the event
        // alone.
        if (callback == null) {
            return super.onTouchEvent(event)
        }
        // A tap is reported on release only while the pointer stayed within 10px of the down position.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchValid = true
                // The event is copied because the framework reuses the passed MotionEvent after
                // dispatch. Coordinates read on later moves need a stable snapshot.
                downEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                callback.onTouchMove(this, event)
                if (downEvent == null) {
                    touchValid = false
                } else {
                    // Either axis alone can cancel the tap. A down at (100,100) and a move to
                    // (108,112) differ by 12 in y, so touchValid turns false.
                    if (abs(event.x - downEvent!!.x) > 10f
                        || abs(event.y - downEvent!!.y) > 10f
                    ) {
                        touchValid = false
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (touchValid && downEvent != null) {
                    // The down event is reported, not the up, so the callback gets the position
                    // where the finger first touched.
                    callback.onCoverTouch(this, downEvent!!)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                touchValid = false
            }
        }
        // Scrolling still runs through super for every action, whether or not a tap was reported.
        return super.onTouchEvent(event)
    }
}
