package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.ui.util.dip

/**
 * One tab: icon over text, with a badge or red dot at the top end.
 */
class TabItemView(context: Context, val tabItemInfo: TabItemInfo) : FrameLayout(context) {

    private val iconView = ImageView(context)
    private val textView = TextView(context)
    private val badgeView = TextView(context)

    private var text: String? = tabItemInfo.text
    private var selectedText: String? = null
    private var icon: Bitmap? = null
    private var selectedIcon: Bitmap? = null
    private var color = DEFAULT_COLOR
    private var selectedColor = DEFAULT_SELECTED_COLOR
    private var tabSelected = false

    init {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        iconView.visibility = GONE
        content.addView(iconView, LinearLayout.LayoutParams(dip(24), dip(24)))
        textView.textSize = 11f
        textView.gravity = Gravity.CENTER
        content.addView(textView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        badgeView.visibility = GONE
        badgeView.textSize = 10f
        badgeView.gravity = Gravity.CENTER
        badgeView.setTextColor(Color.WHITE)
        badgeView.setBackgroundResource(R.drawable.fin_applet_tab_badge)
        addView(badgeView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            leftMargin = dip(16)
            topMargin = dip(2)
        })
        update()
    }

    fun getPagePath(): String? = tabItemInfo.pagePath

    fun setTabSelected(selected: Boolean) {
        tabSelected = selected
        update()
    }

    fun isTabSelected(): Boolean = tabSelected

    fun setText(text: String?) {
        this.text = text
        update()
    }

    /**
     * The text shown while the tab is selected; null shows its text.
     */
    fun setSelectedText(selectedText: String?) {
        this.selectedText = selectedText
        update()
    }

    fun setIcons(icon: Bitmap?, selectedIcon: Bitmap?) {
        this.icon = icon
        this.selectedIcon = selectedIcon
        update()
    }

    fun setColors(color: Int, selectedColor: Int) {
        this.color = color
        this.selectedColor = selectedColor
        update()
    }

    /**
     * A non-empty text shows a badge with it, an empty text a red dot, null nothing.
     */
    fun setBadge(text: String?, textColor: Int?, backgroundColor: Int?) {
        if (text == null) {
            badgeView.visibility = GONE
            return
        }
        badgeView.text = text
        val size = if (text.isEmpty()) dip(8) else LayoutParams.WRAP_CONTENT
        badgeView.layoutParams = (badgeView.layoutParams as LayoutParams).apply {
            width = size
            height = size
        }
        badgeView.setPadding(if (text.isEmpty()) 0 else dip(5), 0, if (text.isEmpty()) 0 else dip(5), 0)
        badgeView.setTextColor(textColor ?: Color.WHITE)
        badgeView.background.mutate().setTint(backgroundColor ?: Color.RED)
        badgeView.visibility = VISIBLE
    }

    fun setRedDotVisible(visible: Boolean) {
        setBadge(if (visible) "" else null, null, null)
    }

    private fun update() {
        textView.setTextColor(if (tabSelected) selectedColor else color)
        textView.text = if (tabSelected) selectedText ?: text else text
        val bitmap = if (tabSelected) selectedIcon ?: icon else icon
        iconView.setImageBitmap(bitmap)
        iconView.visibility = if (bitmap == null) GONE else VISIBLE
    }

    companion object {
        const val DEFAULT_COLOR = 0xff7a7e83.toInt()
        const val DEFAULT_SELECTED_COLOR = 0xff1aad19.toInt()
    }
}
