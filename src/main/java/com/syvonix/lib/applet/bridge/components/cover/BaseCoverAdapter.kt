/*
 * Places a cover FrameLayout inside its parent and sizes, positions and styles it from
 * CoverParams. attach stores the params, inserts the view, lets the subclass build its content
 * through attachTo, and then runs applyCoverParams. applyCoverParams merges the new params into
 * iCover.coverParams. It then sets pixel size and margins, background, clipping, padding,
 * transforms and elevation, hands off to bindCoverParams, and finally requests a layout. Positions
 * are read as dp values with missing fields treated as 0.
 */
package com.syvonix.lib.applet.bridge.components.cover

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.ui.util.dp2pixels
import com.syvonix.lib.applet.ui.util.ifEmpty
import com.syvonix.lib.applet.ui.util.orZero
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * Applies CoverParams to the cover view. Subclasses build their content in attachTo and react to
 * changes in bindCoverParams.
 */
abstract class BaseCoverAdapter(val context: Context, val iCover: Cover<out BaseCoverAdapter>, private val cover: FrameLayout) {

    fun attach(parent: FrameLayout, coverParams: CoverParams) {
        // Stored before anything else because applyCoverParams and a child cover's margin math
        // read iCover.coverParams, not the argument.
        iCover.coverParams = coverParams

        cover.tag = coverParams.viewId

        // A parent that is itself a Cover takes the view in through addChildCover, so it is not
        // added here. Otherwise the view is added with MATCH_PARENT width and WRAP_CONTENT height, and
        // these are replaced below when a position is set.
        if (parent is Cover<*>) {
            parent.addChildCover(iCover)
        } else {
            parent.addView(cover, -1, -2)
        }

        // attachTo runs first so subclass views exist before applyCoverParams calls bindCoverParams.
        attachTo(iCover.contentView)
        applyCoverParams(coverParams)
    }

    fun applyCoverParams(coverParams: CoverParams) {
        // Everything below reads the stored params after update. bindCoverParams, however, receives the
        // coverParams passed in.
        iCover.coverParams.update(coverParams)

        val position = iCover.coverParams.position
        if (position != null) {
            (cover.layoutParams as FrameLayout.LayoutParams).also {
                it.width = context.dip(position.width.orZero().toFloat())
                it.height = context.dip(position.height.orZero().toFloat())
                // 如果是子封面
                val parentCover = iCover.parentCover
                if (parentCover != null) {
                    // Inside a keyboard accessory the position is used as a plain offset within
                    // the parent cover. Otherwise both positions share one coordinate space, so
                    // the parent's left and top are subtracted. For example, a parent at left 20
                    // and a child at left 50 give a margin of dip(50) minus dip(20).
                    if (iCover.coverParams.inKeyboardAccessory == true) {
                        it.leftMargin = context.dip(position.left.orZero().toFloat())
                        it.topMargin = context.dip(position.top.orZero().toFloat())
                    } else {
                        val fatherPosition = parentCover.coverParams.position
                        val fatherTop = context.dip(fatherPosition?.top.orZero().toFloat())
                        val fatherLeft = context.dip(fatherPosition?.left.orZero().toFloat())
                        it.leftMargin = context.dip(position.left.orZero().toFloat()) - fatherLeft
                        it.topMargin = context.dip(position.top.orZero().toFloat()) - fatherTop
                    }
                } else {
                    // A top-level cover's position is relative to the web view. Every ancestor
                    // margin below the FinWebView is subtracted. For example, at density 2 with
                    // one wrapper whose leftMargin is 40 px, left 100 gives 200 - 40 = 160 px.
                    var totalLeftMargin = 0
                    var totalTopMargin = 0
                    // 根据所有的view的margin值来计算相对于webview的true margin
                    var parent: ViewParent? = cover.parent
                    // The loop stops at the FinWebView itself, so its own margins are not counted.
                    // It also stops at the first parent that is not a View.
                    while (parent != null && parent is View && parent !is FinWebView) {
                        val lp = parent.layoutParams as? ViewGroup.MarginLayoutParams
                        if (lp != null) {
                            totalLeftMargin += lp.leftMargin
                            totalTopMargin += lp.topMargin
                        }
                        parent = parent.parent
                    }
                    it.leftMargin = context.dip(position.left.orZero().toFloat()) - totalLeftMargin
                    it.topMargin = context.dip(position.top.orZero().toFloat()) - totalTopMargin
                }
            }
        }

        val style = iCover.coverParams.style
        if (style != null) {
            // The border width, the radius and both colors come from the style, and a missing
            // width or radius is treated as 0.
            cover.background = createBackground(
                    style.bgColor,
                    ColorUtils.parseColor(ifEmpty(style.borderColor, "#00000000")),
                    style.borderWidth.orZero().toFloat(),
                    style.borderRadius.orZero().toFloat())

            // Clipping to the background outline makes the rounded corners cut off content as
            // well, not only the drawn background.
            cover.outlineProvider = ViewOutlineProvider.BACKGROUND
            cover.clipToOutline = true

            // The array holds top, right, bottom, left at indexes 0 to 3, and these are reordered
            // for setPadding. An array with fewer than four entries leaves the current padding
            // unchanged.
            if (style.padding != null && style.padding.size > 3) {
                cover.setPadding(
                        context.dp2pixels(style.padding[3]),
                        context.dp2pixels(style.padding[0]),
                        context.dp2pixels(style.padding[1]),
                        context.dp2pixels(style.padding[2])
                )
            }

            // Each transform is applied only when present. An absent value keeps whatever the view
            // had before and is not reset.
            style.scaleX?.let {
                cover.scaleX = it.toFloat()
            }

            style.scaleY?.let {
                cover.scaleY = it.toFloat()
            }

            style.rotate?.let {
                cover.rotation = it.toFloat()
            }

            style.opacity?.let {
                cover.alpha = it.toFloat()
            }
        }

        // zIndex passes through toInt before it becomes the view's z. Siblings with a higher z are
        // drawn on top.
        iCover.coverParams.zIndex?.let {
            cover.z = it.toInt().toFloat()
        }

        bindCoverParams(coverParams)

        // The margin and size changes written into LayoutParams take effect only after a new
        // layout pass.
        cover.requestLayout()
    }

    /**
     * The background color arrives as a string and is parsed here, while the border color arrives
     * already parsed. The radius is converted with dip and the stroke width with dp2pixels.
     */
    private fun createBackground(bgColor: String, borderColor: Int, borderWidth: Float, borderRadius: Float): Drawable {
        val bg = ColorUtils.parseColor(bgColor)
        val borderRadiusPx = context.dip(borderRadius).toFloat()

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = borderRadiusPx
            setStroke(context.dp2pixels(borderWidth), borderColor)
            setColor(bg)
        }
    }

    fun getCover() = iCover

    /**
     * Called once from attach, before the first applyCoverParams, to build the subclass views into
     * contentView.
     */
    abstract fun attachTo(contentView: FrameLayout)

    /**
     * Called on every applyCoverParams after the base styling and before requestLayout, with the
     * params that were passed in.
     */
    abstract fun bindCoverParams(coverParams: CoverParams)

    companion object {

    }
}
