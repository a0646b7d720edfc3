/*
 * Places a TextAreaConfirmBar at the bottom of a given FrameLayout and shows or hides the bar by
 * switching that layout's visibility. When the bar is confirmed, the page's text editor is closed,
 * and callers see a bar height of zero while the layout is not visible.
 */
package com.syvonix.lib.applet.bridge.input

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.bridge.PageView

internal class ConfirmBarController(
    pageCore: PageView,
    private val confirmBarLayout: FrameLayout
) : TextAreaConfirmBarManager {

    private val context: Context by lazy {
        confirmBarLayout.context
    }

    private val textAreaConfirmBar: TextAreaConfirmBar by lazy {
        TextAreaConfirmBar(context)
    }

    init {
        // A click on the bar's complete button lands here, and the bar then hides the soft
        // keyboard itself.
        textAreaConfirmBar.callback = object : TextAreaConfirmBar.Callback {
            override fun onConfirm() {
                pageCore.hideTextEditor()
            }
        }

        // These must be FrameLayout.LayoutParams because TextAreaConfirmBar.updateBottomMargin
        // casts its layoutParams to that type.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM
        }
        confirmBarLayout.addView(textAreaConfirmBar, params)
    }

    override fun hide() {
        confirmBarLayout.visibility = View.GONE
        textAreaConfirmBar.reset()
    }

    override fun show(bottomMargin: Int) {
        confirmBarLayout.visibility = View.VISIBLE
        textAreaConfirmBar.updateBottomMargin(bottomMargin)
    }

    override val confirmBarHeight: Int
        get() = if (confirmBarLayout.visibility == View.VISIBLE) textAreaConfirmBar.height else 0

    override val confirmBar: TextAreaConfirmBar
        get() = textAreaConfirmBar
}
