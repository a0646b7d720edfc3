/*
 * A FrameLayout that acts as its own cover content view, driven by a CoverImageAdapter. The
 * five-argument constructor links a parent that is itself a Cover and then attaches through the
 * adapter. That attach inserts this view and applies the params. When a callback is set, touches
 * are turned into taps: every event is consumed, and onCoverTouch receives the saved down event on
 * ACTION_UP if the finger stayed within 10 px. Size changes reach the listener only through
 * notifySizeChanged.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

class CoverImageView : FrameLayout, Cover<CoverImageAdapter> {
    /**
     * Assigned by BaseCoverAdapter.attach. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var coverParams: CoverParams
    override var parentCover: Cover<out BaseCoverAdapter>? = null

    override val contentView: FrameLayout
        get() = this

    private var pressing: Boolean = false
    private var downEvent: MotionEvent? = null

    /**
     * The delegated constructor runs this initializer, so the adapter, callback and listener exist
     * before the body below calls attach.
     */
    override val coverAdapter: CoverImageAdapter = CoverImageAdapter(context, this)

    constructor(
            context: Context,
            parent: FrameLayout,
            coverParams: CoverParams,
            callback: Cover.CoverCallback?,
            listener: SizeChangedListener?
    ) : this(context = context, callback = callback, listener = listener) {
        // parentCover must be set before attach, because applyCoverParams uses it to choose
        // between parent-relative and web-view-relative margins.
        if (parent is Cover<*>) {
            this.parentCover = parent as Cover<out BaseCoverAdapter>
        }
        coverAdapter.attach(parent, coverParams)
    }

    val callback: Cover.CoverCallback?
    private val listener: SizeChangedListener?

    constructor(context: Context, attributeSet: AttributeSet? = null, style: Int = 0, callback: Cover.CoverCallback? = null, listener: SizeChangedListener? = null) : super(context, attributeSet, style) {
        this.callback = callback
        this.listener = listener
    }

    override fun updateCover(coverParams: CoverParams) {
        coverAdapter.applyCoverParams(coverParams)
    }

    override fun addChildCover(cover: Cover<out BaseCoverAdapter>) {
        // do nothing
    }

    /**
     * Without a callback, the default FrameLayout handling is used.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val _callback = callback
        return if (_callback != null) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    pressing = true
                    // The event object is reused by the system, so a copy is kept and the previous
                    // copy is recycled first.
                    downEvent?.recycle()
                    downEvent = MotionEvent.obtain(event!!)
                }

                MotionEvent.ACTION_UP -> {
                    // pressing is not cleared here. The next ACTION_DOWN sets it again, while a
                    // cancel or a long move clears it.
                    if (pressing && null != downEvent) {
                        _callback.onCoverTouch(this, downEvent!!)
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    pressing = false
                }

                MotionEvent.ACTION_MOVE -> {
                    if (downEvent == null) {
                        pressing = false
                    } else {
                        // Coordinates are in pixels. For example, a down at (5, 5) followed by a
                        // move to (16, 5) gives dx = 11 > 10, and no tap is reported.
                        if (abs(event!!.x - downEvent!!.x) > 10 || abs(event.y - downEvent!!.y) > 10) {
                            pressing = false
                        }
                    }
                }
            }
            // Returning true for every action keeps the rest of the gesture coming to this view.
            true
        } else {
            super.onTouchEvent(event)
        }
    }

    fun notifySizeChanged(w: Int, h: Int) {
        listener?.onSizeChanged(this, w, h)
    }

    interface SizeChangedListener {
        fun onSizeChanged(view: CoverImageView, w: Int, h: Int)
    }
}
