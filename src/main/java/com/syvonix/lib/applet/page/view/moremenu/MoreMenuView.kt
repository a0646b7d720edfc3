package com.syvonix.lib.applet.page.view.moremenu

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.ui.util.showToast

/**
 * The more menu: a dimmed backdrop with a panel of items at the bottom, the host's registered
 * items (IAppletHandler.getRegisteredMoreMenuItems) among them. Tapping the backdrop or an item
 * closes it.
 */
class MoreMenuView private constructor(context: Context) : FrameLayout(context) {

    private val panel = LinearLayout(context)
    private var moreMenuListener: MoreMenuListener? = null
    private var showForwardMenuByAppletApi = false
    private var menuShown = false

    init {
        visibility = GONE
        setBackgroundColor(0x66000000)
        setOnClickListener { toggle() }
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(Color.WHITE)
        panel.isClickable = true
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setMoreMenuListener(listener: MoreMenuListener?) {
        moreMenuListener = listener
    }

    fun setShowForwardMenuByAppletApi(show: Boolean) {
        showForwardMenuByAppletApi = show
    }

    fun isMenuShown(): Boolean = menuShown

    fun toggle() {
        if (menuShown) {
            menuShown = false
            visibility = GONE
        } else {
            buildItems()
            menuShown = true
            visibility = VISIBLE
        }
        moreMenuListener?.onMenuShowChanged(menuShown)
    }

    /**
     * In landscape the panel takes the end half of the screen, in portrait its full width.
     */
    fun setOrientation(orientation: Int) {
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        panel.layoutParams = (panel.layoutParams as LayoutParams).apply {
            width = if (landscape) resources.displayMetrics.widthPixels / 2 else LayoutParams.MATCH_PARENT
            gravity = if (landscape) Gravity.BOTTOM or Gravity.END else Gravity.BOTTOM
        }
    }

    private fun buildItems() {
        panel.removeAllViews()
        val items = ArrayList<MoreMenuItem>()
        if (showForwardMenuByAppletApi) {
            items.add(MoreMenuItem(ITEM_FORWARD, context.getString(R.string.fin_applet_forward)))
        }
        if (moreMenuListener?.getHtmlUrl() != null) {
            items.add(MoreMenuItem(ITEM_COPY_LINK, context.getString(R.string.fin_applet_copy_link)))
        }
        val registered = (context as? FinAppHomeActivity)?.let { FinAppClient.appletHandler?.getRegisteredMoreMenuItems(it.finAppletContainer.appId) }.orEmpty()
        items.addAll(registered)
        items.add(MoreMenuItem(ITEM_CANCEL, context.getString(R.string.fin_applet_cancel)))
        items.forEach { item ->
            val view = TextView(context).apply {
                text = item.title
                gravity = Gravity.CENTER
                textSize = 16f
                setTextColor(Color.BLACK)
                setBackgroundResource(R.drawable.fin_applet_menu_item)
                setOnClickListener { onItemClick(item, item in registered) }
            }
            panel.addView(view, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip(52)))
        }
    }

    private fun onItemClick(item: MoreMenuItem, registered: Boolean) {
        toggle()
        if (registered) {
            (context as? FinAppHomeActivity)?.let {
                MoreMenuHelper.invokeRegisteredMenuAction(it, item.id, moreMenuListener?.getPagePath(), moreMenuListener?.getWebViewId())
            }
            return
        }
        when (item.id) {
            ITEM_FORWARD -> (context as? FinAppHomeActivity)?.let {
                MoreMenuHelper.invokeForwardMenuAction(it, "menu")
            }
            ITEM_COPY_LINK -> {
                val url = moreMenuListener?.getHtmlUrl() ?: return
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("url", url))
                context.showToast(context.getString(R.string.fin_applet_link_copied))
            }
        }
    }

    interface MoreMenuListener {
        fun getHtmlUrl(): String?

        fun getWebViewId(): Int

        fun getPagePath(): String?

        fun onMenuShowChanged(isMoreMenuShown: Boolean)
    }

    companion object {
        private const val ITEM_FORWARD = "forward"
        private const val ITEM_COPY_LINK = "copyLink"
        private const val ITEM_CANCEL = "cancel"

        fun create(context: Context): MoreMenuView = MoreMenuView(context)
    }
}
