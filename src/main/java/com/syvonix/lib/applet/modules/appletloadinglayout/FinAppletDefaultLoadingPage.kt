/*
 * Builds two full-size white layers at construction and stacks them in the FrameLayout. The
 * loading layer holds the animation and title, and the failure layer starts gone. This class never
 * changes their visibility. Callers get each layer through getLoadingLayout and getFailureLayout
 * and show or hide it, while onLoadingFailure and onUpdate only fill in the text.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The loading page used unless the host configures its own: the loading animation with the
 * applet's name, or on failure its title and message.
 */
class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    private val titleView = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 16f
    }

    private val failureTitleView = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 16f
    }

    private val failureMessageView = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        setTextColor(Color.GRAY)
    }

    private val loadingLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        addView(FinAppletLoadingView(context))
        addView(titleView)
    }

    private val failureLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // Hidden at first, so only the loading layer shows until a caller swaps them.
        visibility = View.GONE
        setBackgroundColor(Color.WHITE)
        addView(failureTitleView)
        addView(failureMessageView)
    }

    init {
        // -1 is MATCH_PARENT in both directions. The failure layer is added second, so it draws
        // over the loading layer when both are visible.
        addView(loadingLayout, LayoutParams(-1, -1))
        addView(failureLayout, LayoutParams(-1, -1))
    }

    override fun getLoadingLayout(): View = loadingLayout

    override fun getFailureLayout(): View = failureLayout

    /**
     * A null title or message leaves that line empty.
     */
    override fun onLoadingFailure(title: String?, message: String?) {
        failureTitleView.text = title
        failureMessageView.text = message
    }

    /**
     * appAvatar is ignored, because this page shows no icon.
     */
    override fun onUpdate(appTitle: String?, appAvatar: String?) {
        titleView.text = appTitle
    }
}
