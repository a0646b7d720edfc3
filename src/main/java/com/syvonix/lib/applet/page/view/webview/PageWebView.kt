package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.view.MotionEvent
import com.syvonix.lib.applet.bridge.WebViewBridge
import com.syvonix.lib.applet.ui.util.dip

/**
 * The web view of one page. Its JS reaches native code through [pageWebViewBridge], which also
 * records the page's readiness events.
 */
class PageWebView(context: Context) : FinWebView(context) {

    val pageWebViewBridge = WebViewBridge(this)

    private var domContentLoaded = false
    private var viewReady = false

    private var swipeListener: WebViewEventListener? = null
    private var onPassivityTouchListener: OnPassivityTouchListener? = null

    private val edgeSize = dip(20)
    private var edgeTouch = false

    init {
        setJsHandler(pageWebViewBridge)
    }

    fun isDomContentLoaded(): Boolean = domContentLoaded

    fun setDomContentLoaded(domContentLoaded: Boolean) {
        this.domContentLoaded = domContentLoaded
    }

    fun isViewReady(): Boolean = viewReady

    fun setViewReady(viewReady: Boolean) {
        this.viewReady = viewReady
    }

    /**
     * Ready once the page has reported DOMContentLoaded.
     */
    fun isReady(): Boolean = domContentLoaded

    /**
     * While a native input holds the keyboard, touching the page must not take the focus from it,
     * which would close the keyboard.
     */
    fun setHoldKeyboard(holdKeyboard: Boolean?) {
        isFocusableInTouchMode = holdKeyboard != true
    }

    /**
     * The page whose swipe-back gesture this web view must not block.
     */
    fun setSwipeListener(listener: WebViewEventListener?) {
        swipeListener = listener
    }

    fun setOnPassivityTouchListener(listener: OnPassivityTouchListener?) {
        onPassivityTouchListener = listener
    }

    public override fun computeVerticalScrollRange(): Int {
        return super.computeVerticalScrollRange()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        onPassivityTouchListener?.onDispatchTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        onPassivityTouchListener?.onInterceptTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        onPassivityTouchListener?.onTouchEvent(ev)
        if (ev != null && swipeListener != null) {
            // A drag that starts at the left edge belongs to the page's swipe-back gesture, even
            // when the page content would like to keep it.
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> edgeTouch = ev.x < edgeSize
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> edgeTouch = false
            }
            val handled = super.onTouchEvent(ev)
            if (edgeTouch) {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            return handled
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Told about every touch the web view sees, without taking part in its handling.
     */
    interface OnPassivityTouchListener {
        fun onDispatchTouchEvent(ev: MotionEvent?)

        fun onTouchEvent(ev: MotionEvent?)

        fun onInterceptTouchEvent(ev: MotionEvent?)
    }
}
