/*
 * A bottom-aligned FrameLayout for one accessory that holds its params. Its height is set from the
 * style when it is attached and again on update. showWithMargin sets its bottom margin, so the
 * view has to sit in a FrameLayout parent for the LayoutParams casts to hold.
 */
package com.syvonix.lib.applet.bridge.keyboard.accessory

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.bridge.keyboard.item.KeyboardAccessoryItem
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.model.KeyboardAccessoryStyle
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.ui.util.orZero

class KeyboardAccessoryView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet), KeyboardAccessoryItem {

    companion object {}

    /**
     * Must be set before the view is attached, because onAttachedToWindow reads it. Only the
     * params constructor sets it.
     */
    lateinit var params: KeyboardAccessoryParams

    constructor(context: Context, params: KeyboardAccessoryParams) : this(context) {
        this.params = params
        // The accessory id becomes the view tag.
        tag = params.id
    }

    fun showWithMargin(bottomMargin: Int) {
        visibility = View.VISIBLE
        (layoutParams as LayoutParams).bottomMargin = bottomMargin
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyStyle(params.style)
    }

    fun hide() {
        visibility = View.GONE
    }

    /**
     * Returns early when the params are equal, when the new style is null, or when the new style
     * equals the current one. In those cases other changed fields are not stored.
     */
    fun update(keyboardAccessoryParams: KeyboardAccessoryParams) {
        FinAppTrace.d(
            "KeyboardAccessory", "update\r\n" +
                    "keyboardAccessoryParams : $keyboardAccessoryParams" +
                    "\r\nparams: $keyboardAccessoryParams")
        if (keyboardAccessoryParams == params) {
            return
        }
        val prevStyle = params.style
        val style = keyboardAccessoryParams.style
        if (style == null || style == prevStyle) {
            return
        }
        this.params = keyboardAccessoryParams
        applyStyle(style)
        requestLayout()
    }

    // Full width; height in dp, capped at 200.
    private fun applyStyle(style: KeyboardAccessoryStyle?) {
        val layoutParams = layoutParams as LayoutParams
        layoutParams.width = LayoutParams.MATCH_PARENT
        // The style height is used as dp and capped at 200. A style of 250 gives 200 dp, and a
        // null style gives 0.
        layoutParams.height = context.dip(style?.height.orZero().toFloat().coerceAtMost(200f))
    }

    /**
     * Consuming the touch here keeps it from reaching the parent layout, so touches on the
     * accessory never hide the keyboard.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

}
