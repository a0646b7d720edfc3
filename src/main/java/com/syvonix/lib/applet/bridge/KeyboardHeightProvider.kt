/*
 * Measures the soft keyboard height with two PopupWindows set to resize for the input method.
 * show() first displays a full-screen measuring popup and, on its first layout, records the
 * visible-frame baselines for portrait and landscape. It then swaps that popup for a persistent
 * observer popup. On each later layout of the observer, its visible frame's bottom is compared
 * with the baseline for the current orientation. The result reaches the observers through
 * notifyStateChanged, which drops repeats. Orientation switches are also forwarded as position
 * changes.
 */
package com.syvonix.lib.applet.bridge

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.syvonix.lib.applet.ui.util.copyForEach
import com.syvonix.lib.applet.ui.util.dp2pixels
import java.util.LinkedList

class KeyboardHeightProvider(activity: Activity) {

    /**
     * Shown once by show() to capture the baselines, then dismissed.
     */
    private val keyboardPopWin: PopupWindow
    /**
     * Stays on screen after show(); the input method resizes it, and layoutChangeListener reads
     * its visible frame.
     */
    private val observerPopWin: PopupWindow
    private val layoutChangeListener: View.OnLayoutChangeListener

    private val observers = LinkedList<KeyboardHeightListener>()

    /**
     * Derived from the observer popup's content view, which was created with the constructor's
     * Activity.
     */
    private val activity: Activity
        get() = observerPopWin.contentView.context as Activity

    private val decorView: View
        get() = activity.window.decorView

    private var visible: Boolean = false

    /**
     * Baselines stay -1 until show()'s first layout. In portrait the frame's bottom becomes
     * portraitHeight and its right edge becomes landscapeHeight; in landscape the two are swapped.
     */
    private var portraitHeight = -1
    private var landscapeHeight = -1
    /**
     * These hold the last values sent to observers and let notifyStateChanged skip identical
     * reports; height is -1 before the first report.
     */
    private var height = -1

    private val screenOrientation: Int
        get() = activity.resources.configuration.orientation

    init {

        keyboardPopWin = PopupWindow(activity).apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            contentView = if (isKeyboardSupported) {
                TextView(activity).apply {
                    val drawable = GradientDrawable().apply {
                        setStroke(activity.dp2pixels(1), 0xffcccccc.toInt(), activity.dp2pixels(4).toFloat(), activity.dp2pixels(4).toFloat())
                    }
                    setBackground(drawable)
                }
            } else {
                View(activity)
            }
            // Resize mode together with INPUT_METHOD_NEEDED lets the input method shrink this
            // popup's window, which is what the visible-frame readings rely on.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            elevation = 0F
            setBackgroundDrawable(ColorDrawable(0x00000000))
        }

        observerPopWin = PopupWindow(activity).apply {
            width = if (isKeyboardSupported) activity.dp2pixels(16) else 0
            height = ViewGroup.LayoutParams.MATCH_PARENT
            contentView = if (isKeyboardSupported) {
                TextView(activity).apply {
                    val drawable = GradientDrawable().apply {
                        setStroke(activity.dp2pixels(1), 0xffcccccc.toInt(), activity.dp2pixels(4).toFloat(), activity.dp2pixels(4).toFloat())
                    }
                    setBackground(drawable)
                    gravity = Gravity.CENTER
                    text = "键盘高度检测器"
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                }
            } else View(activity)
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            elevation = 0F
            setBackgroundDrawable(ColorDrawable(0x00000000))
        }

        layoutChangeListener = object : View.OnLayoutChangeListener {

            private val rect = Rect()
            // Captured at construction and compared on every layout so that an orientation switch
            // is reported once.
            private var lastOrientation = screenOrientation

            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // All-zero old bounds mean the popup's first layout, when there is no earlier size
                // to compare against.
                if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0) return
                // 处理弹出布局位置和方向变化
                if (screenOrientation != lastOrientation) {
                    notifyPositionChanged(lastOrientation, screenOrientation)
                    lastOrientation = screenOrientation
                }
                // 处理键盘显示状态变化
                observerPopWin.contentView.getWindowVisibleDisplayFrame(rect)
                when (screenOrientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        val heightChanged = rect.bottom - portraitHeight
                        val absHeightChanged = Math.abs(heightChanged)
                        // Not shorter than the baseline means hidden, reported as 0. A shrink of
                        // at least a sixth means shown. For example, with baseline 2400 and bottom
                        // 1500, the difference is -900 and 900 ≥ 400, so shown with 900. With
                        // bottom 2200, 200 < 400, so nothing is sent.
                        if (heightChanged >= 0) {
                            notifyStateChanged(0, screenOrientation, false)
                        } else if (absHeightChanged >= portraitHeight / 6) {
                            // 软键盘打开
                            notifyStateChanged(absHeightChanged, screenOrientation, true)
                        }
                    }
                    // Same rule against the landscape baseline; other orientation values send
                    // nothing.
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        val heightChanged = rect.bottom - landscapeHeight
                        val absHeightChanged = Math.abs(heightChanged)
                        if (heightChanged >= 0) {
                            notifyStateChanged(0, screenOrientation, false)
                        } else if (absHeightChanged >= landscapeHeight / 6) {
                            // 软键盘打开
                            notifyStateChanged(absHeightChanged, screenOrientation, true)
                        }
                    }
                }

            }

        }

    }

    // Last orientation reported to the observers
    private var orientation = screenOrientation

    private val isKeyboardSupported: Boolean
        get() {
            return false
        }

    /**
     * Detaches the layout listener before dismissing so no further readings are taken; registered
     * observers remain in the list.
     */
    fun dismiss() {
        observerPopWin.contentView.removeOnLayoutChangeListener(layoutChangeListener)
        observerPopWin.dismiss()
    }

    /**
     * The observer popup is attached only after the baselines are set, so its listener never
     * compares against the initial -1.
     */
    fun show() {
        // keyboardPopWin 中的布局监听的主要作用，是为了获取横竖屏情况下高度监测 View 位于 root view 或屏幕的位置
        keyboardPopWin.contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

            private val rect = Rect()

            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // 此监听主要用来获取高度监测 View 位于屏幕的位置
                if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0) {
                    keyboardPopWin.contentView.getWindowVisibleDisplayFrame(rect)
                    when (screenOrientation) {
                        Configuration.ORIENTATION_PORTRAIT -> {
                            portraitHeight = rect.bottom
                            landscapeHeight = rect.right
                        }
                        Configuration.ORIENTATION_LANDSCAPE -> {
                            portraitHeight = rect.right
                            landscapeHeight = rect.bottom
                        }
                    }
                    // The listener removes itself, so the baselines are captured once per show()
                    // call before the measuring popup closes.
                    keyboardPopWin.contentView.removeOnLayoutChangeListener(this)
                    keyboardPopWin.dismiss()
                    // 显示悬浮窗口来检测键盘显示情况
                    observerPopWin.contentView.addOnLayoutChangeListener(layoutChangeListener)
                    observerPopWin.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0)
                }
            }

        })

        keyboardPopWin.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Lets outside code report a height; the current orientation is added, and the report passes
     * the same duplicate check.
     */
    fun notifyHeightChanged(
        newHeight: Int,
        newVisible: Boolean
    ) {
        notifyStateChanged(newHeight, screenOrientation, newVisible)
    }

    private fun notifyStateChanged(
        newHeight: Int,
        newOrientation: Int,
        newVisible: Boolean
    ) {
        // For example, repeated hidden readings of 0 in one orientation reach observers only once.
        if (newHeight != height || newOrientation != orientation || newVisible != visible) {
            height = newHeight
            orientation = newOrientation
            visible = newVisible
            observers.copyForEach {
                it.onKeyboardStateChanged(newHeight, newOrientation, newVisible)
            }
        }
    }

    private fun notifyPositionChanged(
        previousOrientation: Int,
        currentOrientation: Int
    ) {
        observers.copyForEach {
            it.onKeyboardPositionChanged(
                previousOrientation,
                currentOrientation
            )
        }
    }

    fun addObserver(observer: KeyboardHeightListener) {
        // Duplicates are ignored, so each observer receives each event once.
        if (observers.contains(observer)) return
        observers.add(observer)
    }

    fun removeObserver(observer: KeyboardHeightListener) {
        if (!observers.contains(observer)) return
        observers.remove(observer)
    }

    /**
     * Returns the last reported height: -1 before any report, 0 while hidden.
     */
    fun getHeight(): Int {
        return height
    }
}
