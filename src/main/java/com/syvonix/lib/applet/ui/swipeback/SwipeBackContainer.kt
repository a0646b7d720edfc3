/*
 * Drags come only from the left edge: ViewDragHelper reports the edge drag, the intercept callback
 * may claim it, and otherwise the content view is captured and moved horizontally. On release the
 * content settles at the full width or back at 0, and computeScroll drives that animation frame by
 * frame. Once the helper is idle with the content fully off screen, the content is moved back to 0
 * and every lifecycle helper is told the swipe finished. So closing the page is left to those
 * helpers. setContentView must be called first, since with no content view an edge drag does
 * nothing.
 */
package com.syvonix.lib.applet.ui.swipeback

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper

/**
 * Holds a page's content and lets the user drag it off to the right from the left edge. Released
 * past a third of the width, the content leaves and the lifecycle helpers are told the page was
 * swiped back; otherwise it returns.
 */
open class SwipeBackContainer(context: Context) : FrameLayout(context) {

    private var contentView: View? = null
    private var gestureEnabled = true
    private var interceptCallback: SwipeBackInterceptCallback? = null
    private val lifecycleHelpers = ArrayList<PageLifecycleHelper>()

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {

        // Refusing direct captures means the content moves only after onEdgeDragStarted captures
        // it explicitly.
        override fun tryCaptureView(child: View, pointerId: Int): Boolean = false

        override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int) {
            val content = contentView ?: return
            // The intercept callback is asked before canSwipeBack, so it can claim an edge swipe
            // even with the gesture disabled. The touch methods keep feeding the helper whenever a
            // callback is set.
            if (interceptCallback?.shouldIntercept() == true) {
                interceptCallback?.onIntercept()
                return
            }
            if (canSwipeBack()) {
                dragHelper().captureChildView(content, pointerId)
                // toList copies the helpers, so one can remove itself while being notified without
                // breaking the loop.
                lifecycleHelpers.toList().forEach { it.onSwipeBackStarted() }
            }
        }

        override fun getViewHorizontalDragRange(child: View): Int = width

        // Only rightward movement, at most the full width; clampViewPositionVertical pins the top
        // at 0.
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int = left.coerceIn(0, width)

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int = 0

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // With width 1080, a release at left 361 finishes, since 361 > 360. At 360 the page
            // leaves only with a rightward fling faster than FLING_VELOCITY.
            val finish = releasedChild.left > width / 3 || xvel > FLING_VELOCITY
            dragHelper().settleCapturedViewAt(if (finish) width else 0, 0)
            invalidate()
        }

        override fun onViewDragStateChanged(state: Int) {
            if (state != ViewDragHelper.STATE_IDLE) {
                return
            }
            val content = contentView ?: return
            // width > 0 keeps a zero-size container, where left 0 >= 0, from counting as finished.
            // The content is then put back at 0, so it is in place if the page stays open.
            if (content.left >= width && width > 0) {
                content.offsetLeftAndRight(-content.left)
                lifecycleHelpers.toList().forEach { it.onSwipeBackFinished() }
            }
        }
    })

    init {
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)
    }

    /**
     * The callback reaches the helper through this method because the callback is built inside the
     * helper's own initializer.
     */
    private fun dragHelper(): ViewDragHelper = dragHelper

    fun setContentView(view: View) {
        // A view that already has a parent is only recorded, because addView throws for a child
        // that is already attached.
        if (view.parent == null) {
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        contentView = view
    }

    open fun setEnableGesture(enableGesture: Boolean) {
        gestureEnabled = enableGesture
    }

    open fun canSwipeBack(): Boolean = gestureEnabled

    fun setSwipeBackInterceptCallback(callback: SwipeBackInterceptCallback?) {
        interceptCallback = callback
    }

    fun addLifecycleHelper(helper: PageLifecycleHelper) {
        // Adding the same helper twice is ignored, so it is not notified twice.
        if (!lifecycleHelpers.contains(helper)) {
            lifecycleHelpers.add(helper)
        }
    }

    fun removeLifecycleHelper(helper: PageLifecycleHelper?) {
        lifecycleHelpers.remove(helper)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With the gesture off and no intercept callback, touches pass through to the children
        // untouched.
        if (!canSwipeBack() && interceptCallback == null) {
            return false
        }
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!canSwipeBack() && interceptCallback == null) {
            return super.onTouchEvent(event)
        }
        dragHelper.processTouchEvent(event)
        // Returning true keeps this view receiving the rest of the gesture.
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation()
        }
    }

    /**
     * Lets the page take an edge swipe for itself instead of being swiped back.
     */
    interface SwipeBackInterceptCallback {
        fun shouldIntercept(): Boolean

        fun onIntercept()
    }

    companion object {
        /**
         * Compared with xvel, which ViewDragHelper gives in pixels per second.
         */
        private const val FLING_VELOCITY = 1000f
    }
}
