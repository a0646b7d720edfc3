/*
 * A bottom bar with a complete button. Its layout is inflated into this FrameLayout, and a click
 * calls callback.onConfirm before hiding the soft keyboard. updateBottomMargin restyles and
 * repositions the bar each time it is shown.
 */
package com.syvonix.lib.applet.bridge.input

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.ThemeUtils

internal class TextAreaConfirmBar constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface Callback {
        fun onConfirm()
    }

    var callback: Callback? = null

    fun updateBottomMargin(bottomMargin: Int) {
        val uiConfig = AppletManager.getConfig().uiConfig
        val isDarkTheme = TextUtils.equals(ThemeUtils.getThemeMode(context), "dark")
        // The dark background is used only when a UI config exists, auto dark-mode adaptation is
        // on and the theme mode is "dark". A null config, and every other case, gets the light
        // background.
        if (uiConfig != null && uiConfig.isAutoAdaptDarkMode() && isDarkTheme) {
            findViewById<FrameLayout>(R.id.flRoot)?.setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_dark)
        } else {
            findViewById<FrameLayout>(R.id.flRoot)?.setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_light)
        }
        (layoutParams as FrameLayout.LayoutParams).bottomMargin = bottomMargin
        requestLayout()
    }

    fun reset() {
    }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_text_area_confirm_bar, this)
        findViewById<TextView>(R.id.tvComplete)?.setOnClickListener {
            callback?.onConfirm()
            ActivityUtils.hideSoftInput(context)
        }
    }

    /**
     * Once the bar has been detached, the complete button reaches no callback until a new one is
     * assigned.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        callback = null
    }
}
