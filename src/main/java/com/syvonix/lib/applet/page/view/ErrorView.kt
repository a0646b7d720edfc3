package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.util.dip

/**
 * Shown over a page that failed to load: the error title and a retry button.
 */
class ErrorView(context: Context) : LinearLayout(context) {

    private val titleView = TextView(context)
    private var callback: Callback? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        titleView.gravity = Gravity.CENTER
        titleView.setTextColor(Color.DKGRAY)
        titleView.setPadding(dip(24), 0, dip(24), dip(16))
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val retryButton = Button(context).apply {
            setText(R.string.fin_applet_retry)
            setOnClickListener { callback?.onRetry() }
        }
        addView(retryButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    interface Callback {
        fun onRetry()
    }
}
