package com.syvonix.lib.applet.page.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.widget.LinearLayout
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.utils.ColorUtils
import java.io.File

/**
 * The tab bar: one TabItemView per tab of the app config, in a row.
 */
class TabBarView(context: Context, private val appConfig: AppConfig) : LinearLayout(context) {

    private val items = ArrayList<TabItemView>()
    private var tabBarListener: TabBarListener? = null
    private val borderPaint = Paint().apply { color = BORDER_BLACK }

    init {
        orientation = HORIZONTAL
        setBackgroundColor(Color.WHITE)
        appConfig.getTabItemList()?.forEachIndexed { index, info ->
            val item = TabItemView(context, info)
            item.setOnClickListener { tabBarListener?.onTabItemClick(index, info) }
            items.add(item)
            addView(item, LayoutParams(0, dip(HEIGHT_DP), 1f))
            setItemIcons(index, null, info.iconPath, info.selectedIconPath)
        }
        setStyle(
            appConfig.getTabBarStyle("color"),
            appConfig.getTabBarStyle("selectedColor"),
            appConfig.getTabBarStyle("backgroundColor"),
            appConfig.getTabBarStyle("borderStyle")
        )
    }

    fun setTabBarListener(listener: TabBarListener?) {
        tabBarListener = listener
    }

    /**
     * Selects the tab at index, or with a negative index the tab whose page path is path.
     */
    fun selectTab(path: String?, index: Int) {
        val selected = if (index >= 0) {
            index
        } else {
            items.indexOfFirst { Uri.parse(it.getPagePath() ?: "").path == path }
        }
        if (selected < 0 || selected >= items.size) {
            return
        }
        items.forEachIndexed { i, item -> item.setTabSelected(i == selected) }
    }

    fun getCurrentTabItemView(): TabItemView? = items.firstOrNull { it.isTabSelected() }

    fun setItemText(index: Int, text: String?) {
        items.getOrNull(index)?.setText(text)
    }

    /**
     * Shows or hides the red dot of the tab at index.
     */
    fun setItemVisible(index: Int, visible: Boolean) {
        items.getOrNull(index)?.setRedDotVisible(visible)
    }

    /**
     * Text (when not null) and icons of the tab at index; icon paths are files of the applet.
     */
    fun setItemIcons(index: Int, text: String?, iconPath: String?, selectedIconPath: String?) {
        val item = items.getOrNull(index) ?: return
        if (text != null) {
            item.setText(text)
        }
        item.setIcons(loadIcon(iconPath), loadIcon(selectedIconPath))
    }

    /**
     * Icons and texts of the selected tab: text (when not null) is its text, selectedText (when
     * not null) the one it shows while selected.
     */
    fun setItemIcons(iconPath: String?, selectedIconPath: String?, text: String?, selectedText: String?) {
        val item = getCurrentTabItemView() ?: return
        item.setSelectedText(selectedText)
        setItemIcons(items.indexOf(item), text, iconPath, selectedIconPath)
    }

    fun setItemBadge(index: Int, text: String?, color: String?, backgroundColor: String?) {
        items.getOrNull(index)?.setBadge(
            text,
            color?.takeIf { it.isNotEmpty() }?.let { ColorUtils.parseColor(it) },
            backgroundColor?.takeIf { it.isNotEmpty() }?.let { ColorUtils.parseColor(it) }
        )
    }

    /**
     * Text colours, background and the border line ("black" or "white") on the page's side; empty
     * colours give the defaults, an empty background or border keeps the current one.
     */
    fun setStyle(color: String?, selectedColor: String?, backgroundColor: String?, borderStyle: String?) {
        items.forEach { item ->
            item.setColors(
                color?.takeIf { it.isNotEmpty() }?.let { ColorUtils.parseColor(it) } ?: TabItemView.DEFAULT_COLOR,
                selectedColor?.takeIf { it.isNotEmpty() }?.let { ColorUtils.parseColor(it) } ?: TabItemView.DEFAULT_SELECTED_COLOR
            )
        }
        if (!backgroundColor.isNullOrEmpty()) {
            setBackgroundColor(ColorUtils.parseColor(backgroundColor))
        }
        if (!borderStyle.isNullOrEmpty()) {
            borderPaint.color = if (borderStyle == "white") BORDER_WHITE else BORDER_BLACK
            invalidate()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val y = if (appConfig.isTopTabBar()) height - 1f else 0f
        canvas.drawRect(0f, y, width.toFloat(), y + 1f, borderPaint)
    }

    /**
     * In landscape the bar is lower, to leave the page more room.
     */
    fun onOrientationChanged(orientation: Int) {
        val height = dip(if (orientation == Configuration.ORIENTATION_LANDSCAPE) HEIGHT_LANDSCAPE_DP else HEIGHT_DP)
        items.forEach { item ->
            item.layoutParams = (item.layoutParams as LayoutParams).apply { this.height = height }
        }
    }

    private fun loadIcon(path: String?): Bitmap? {
        if (path.isNullOrEmpty()) {
            return null
        }
        val file = if (path.startsWith("finfile://")) {
            appConfig.getLocalFileAbsolutePath(context, path)?.let { File(it) }
        } else {
            File(appConfig.getMiniAppSourcePath(context), path.removePrefix("/"))
        }
        return file?.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }

    interface TabBarListener {
        fun onTabItemClick(position: Int, tabItemInfo: TabItemInfo)
    }

    companion object {
        private const val HEIGHT_DP = 50
        private const val HEIGHT_LANDSCAPE_DP = 40
        private const val BORDER_BLACK = 0x33000000
        private const val BORDER_WHITE = 0x33ffffff
    }
}
