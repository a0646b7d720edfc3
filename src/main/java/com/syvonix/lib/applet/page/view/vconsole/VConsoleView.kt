/*
 * A full-size FrameLayout overlay holding the draggable vConsole button at bottom-end and, once
 * created, a transparent full-screen console web view placed beneath it. Touches go to a
 * ViewDragHelper backed by VConsoleDragCallback, which reads btnMarginBottom, dragOffset and
 * keyboardHeight from here to bound drags. adjustForKeyboard stores that offset and pulls the
 * button down when it sits too high.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.customview.widget.ViewDragHelper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.page.view.webview.FinWebView

class VConsoleView(context: Context) : FrameLayout(context) {

    val vConsoleBtn = TextView(context).apply {
        setBackgroundResource(R.drawable.fin_applet_btn_console)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        setTextColor(Color.WHITE)
        text = "vConsole"
    }

    internal val btnMarginBottom = dip(10)

    internal val dragOffset = dip(10.5f)

    private val dragHelper = ViewDragHelper.create(this, VConsoleDragCallback(this))

    internal var keyboardHeight = 0

    var vConsoleWebView: FinWebView? = null

    init {
        addView(
            vConsoleBtn,
            LayoutParams(dip(106), dip(48)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = btnMarginBottom
            }
        )
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Lets the helper take over a gesture that starts on the button once it turns into a drag.
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        // The overlay never claims the gesture itself, so touches outside the button pass to views
        // underneath.
        return false
    }

    fun createWebView(): FinWebView {
        return FinWebView(context).also {
            vConsoleWebView = it
            it.visibility = View.GONE
            it.setBackgroundColor(Color.TRANSPARENT)
            // Index 0 keeps the button drawn above the web view.
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    fun updateBtnLayout() {
        val lp = (vConsoleBtn.layoutParams as LayoutParams)
            .apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = btnMarginBottom
            }
        // Reassigning the params requests a relayout, which restores the default anchor after a
        // drag switched the gravity to BOTTOM.
        vConsoleBtn.layoutParams = lp
    }

    fun adjustForKeyboard(keyboardHeight: Int, btnVisibility: Boolean) {
        this.keyboardHeight = keyboardHeight
        if (!btnVisibility) {
            return
        }
        // Posted so the height is measured first; nothing happens while it is still 0.
        post {
            val parentHeight = height
            if (parentHeight == 0) {
                return@post
            }
            val lp = (vConsoleBtn.layoutParams as LayoutParams)
                .apply {
                    // For example, with a parent of 2000, an offset of 160, a button of 144 and a
                    // dragOffset of 30, the limit is 1726: a bottomMargin of 1800 drops to 1726,
                    // while 20 stays unchanged. The result never falls below btnMarginBottom.
                    val newMaxMargin = parentHeight - keyboardHeight - vConsoleBtn.height + dragOffset
                    if (bottomMargin <= newMaxMargin) {
                        return@post
                    }
                    bottomMargin = newMaxMargin.coerceAtLeast(btnMarginBottom)
                }
            vConsoleBtn.layoutParams = lp
        }
    }

}
