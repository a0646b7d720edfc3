package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.AppletManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.utils.ColorUtils
import org.json.JSONObject

/**
 * A page's navigation bar: back and home buttons at the start, a centred title with a loading
 * spinner. The back button acts as the system back key; home relaunches the applet's root page.
 */
class NavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    private val backButton = TextView(context)
    private val homeButton = TextView(context)
    private val titleView = TextView(context)
    private val loadingView = ProgressBar(context)

    private var navigationStyle: String? = null
    private var mayHasNotSafetyArea = false
    private var capsuleView: CapsuleView? = null

    init {
        minimumHeight = dip(HEIGHT_DP)
        setBackgroundColor(Color.WHITE)

        backButton.apply {
            id = View.generateViewId()
            setText(R.string.fin_applet_back)
            gravity = Gravity.CENTER
            setPadding(dip(12), 0, dip(12), 0)
            setOnClickListener { (context as? Activity)?.onBackPressed() }
        }
        addView(backButton, LayoutParams(LayoutParams.WRAP_CONTENT, dip(HEIGHT_DP)).apply {
            addRule(ALIGN_PARENT_START)
            addRule(CENTER_VERTICAL)
        })

        homeButton.apply {
            setText(R.string.fin_applet_home)
            gravity = Gravity.CENTER
            setPadding(dip(12), 0, dip(12), 0)
            visibility = GONE
            setOnClickListener { navigateHome() }
        }
        addView(homeButton, LayoutParams(LayoutParams.WRAP_CONTENT, dip(HEIGHT_DP)).apply {
            addRule(END_OF, backButton.id)
            addRule(CENTER_VERTICAL)
        })

        titleView.apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER
            textSize = 17f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Color.BLACK)
        }
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, dip(HEIGHT_DP)).apply {
            addRule(CENTER_IN_PARENT)
        })

        loadingView.visibility = GONE
        addView(loadingView, LayoutParams(dip(18), dip(18)).apply {
            addRule(START_OF, titleView.id)
            addRule(CENTER_VERTICAL)
            marginEnd = dip(6)
        })
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    /**
     * A property setter, so the colour can be animated ("titleTextColor"). The buttons follow it.
     */
    fun setTitleTextColor(color: Int) {
        titleView.setTextColor(color)
        backButton.setTextColor(color)
        homeButton.setTextColor(color)
    }

    fun hideBackButton(hideHomeButton: Boolean) {
        backButton.visibility = GONE
        if (hideHomeButton) {
            homeButton.visibility = GONE
        }
    }

    fun showBackButton(context: Context, color: Int, showHomeButton: Boolean) {
        backButton.setTextColor(color)
        backButton.visibility = VISIBLE
        homeButton.visibility = if (showHomeButton) VISIBLE else GONE
        applyNavHomeConfig(color)
    }

    fun showHomeButton(context: Context, color: Int) {
        homeButton.setTextColor(color)
        homeButton.visibility = VISIBLE
        applyNavHomeConfig(color)
    }

    /**
     * The host's home button colours (FinAppConfig.UIConfig.navHomeConfig): the light ones with
     * light text, the dark ones with dark text, as the capsule's styles; unset, no background.
     */
    private fun applyNavHomeConfig(textColor: Int) {
        val config = (context as? FinAppHomeActivity)?.finAppletContainer?.finAppConfig?.uiConfig?.navHomeConfig
        val light = ColorUtils.isLightColor(textColor)
        val background = config?.let { if (light) it.bgLightColor else it.bgDarkColor } ?: 0
        val border = config?.let { if (light) it.borderLightColor else it.borderDarkColor } ?: 0
        if (background == 0 && border == 0) {
            homeButton.background = null
            return
        }
        val shape = GradientDrawable().apply {
            cornerRadius = dip(15).toFloat()
            setColor(background)
            setStroke(1, border)
        }
        homeButton.background = InsetDrawable(shape, 0, dip(7), 0, dip(7))
    }

    /**
     * Back to the plain state: the back button shown, the home button hidden.
     */
    fun resetButtons() {
        backButton.visibility = VISIBLE
        homeButton.visibility = GONE
    }

    fun showLoading() {
        loadingView.visibility = VISIBLE
    }

    fun hideLoading() {
        loadingView.visibility = GONE
    }

    fun getNavigationStyle(): String? = navigationStyle

    /**
     * "default", "custom", "customV2" or "hide"; the page sets the bar's visibility to match.
     */
    fun setNavigationStyle(navigationStyle: String) {
        this.navigationStyle = navigationStyle
    }

    /**
     * When set, the bar keeps its buttons and title out of display cutouts at its sides.
     */
    fun setMayHasNotSafetyArea(mayHasNotSafetyArea: Boolean) {
        this.mayHasNotSafetyArea = mayHasNotSafetyArea
        requestApplyInsets()
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (mayHasNotSafetyArea) {
            setPadding(insets.systemWindowInsetLeft, paddingTop, insets.systemWindowInsetRight, paddingBottom)
        }
        return super.onApplyWindowInsets(insets)
    }

    /**
     * The capsule lies over the end of the bar: the title keeps clear of it on both sides so it
     * stays centred.
     */
    fun attachCapsule(capsuleView: CapsuleView, anchor: View?) {
        this.capsuleView = capsuleView
        capsuleView.post {
            val margin = if (capsuleView.visibility == VISIBLE) capsuleView.width + dip(8) else 0
            val lp = titleView.layoutParams as LayoutParams
            if (lp.leftMargin != margin) {
                lp.leftMargin = margin
                lp.rightMargin = margin
                titleView.layoutParams = lp
            }
        }
    }

    private fun navigateHome() {
        val activity = context as? FinAppHomeActivity ?: return
        val rootPath = AppletManager.AppConfigManager.getAppConfig().rootPath
        activity.finAppletContainer.onPageEvent("reLaunch", JSONObject().put("url", rootPath).toString(), false, null)
    }

    companion object {
        const val HEIGHT_DP = 44
    }
}
