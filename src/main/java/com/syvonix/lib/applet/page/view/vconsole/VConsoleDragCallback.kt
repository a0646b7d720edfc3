/*
 * Limits where the vConsole button can be dragged inside its VConsoleView and writes each move
 * into the button's FrameLayout params, so later layout passes keep the dragged spot. Only the
 * button is captured. The nonzero drag ranges let the helper start a drag even though the
 * clickable button consumes touches.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper
import kotlin.math.min

class VConsoleDragCallback internal constructor(private val vConsoleView: VConsoleView) : ViewDragHelper.Callback() {
    // 即使View被屏幕遮挡，也可拖动
    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        val maxRight = vConsoleView.width - child.width + vConsoleView.dragOffset
        // Allows dragOffset of overshoot past both edges. For example, with a width of 1080, a
        // child of 300 and a dragOffset of 30, left stays within -30..810.
        return min(left, maxRight).coerceAtLeast(-vConsoleView.dragOffset)
    }

    // 即使View被屏幕遮挡，也可拖动
    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        val maxTop = vConsoleView.height - child.height - vConsoleView.btnMarginBottom
        // The top limit moves down by keyboardHeight, which is the offset last stored by
        // adjustForKeyboard.
        return min(top, maxTop).coerceAtLeast(-vConsoleView.dragOffset + vConsoleView.keyboardHeight)
    }

    override fun tryCaptureView(child: View, pointerId: Int): Boolean = child == vConsoleView.vConsoleBtn

    override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
        if (changedView == vConsoleView.vConsoleBtn) {
            (vConsoleView.vConsoleBtn.layoutParams as FrameLayout.LayoutParams)
                .apply {
                    gravity = Gravity.BOTTOM
                    leftMargin = vConsoleView.vConsoleBtn.left
                    // Gravity becomes BOTTOM without END, so leftMargin takes effect and the
                    // margin measures the distance from the parent's bottom edge.
                    bottomMargin = vConsoleView.height - vConsoleView.vConsoleBtn.bottom
                }
        }
    }

    override fun getViewHorizontalDragRange(child: View): Int = 1

    override fun getViewVerticalDragRange(child: View): Int = 1
}
